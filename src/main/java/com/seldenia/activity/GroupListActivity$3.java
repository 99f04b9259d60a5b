/*
 * Item click handler for GroupListActivity's list that opens GroupInfoActivity for the tapped
 * group, looked up by position through the adapter's current groups.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.seldenia.database.model.ContactGroup;

class GroupListActivity$3 implements AdapterView.OnItemClickListener {
    final  GroupListActivity this$0;

    GroupListActivity$3(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        final ContactGroup group = this.this$0.adapter.getGroup(n);
        final Intent intent = new Intent(this.this$0.getBaseContext(), GroupInfoActivity.class);
        // The group id travels under the "userId" key, just as ChatGroupActivity compares a
        // groupId extra with its own userId field.
        intent.putExtra("userId", group.getGroupId());
        this.this$0.startActivity(intent);
    }
}
