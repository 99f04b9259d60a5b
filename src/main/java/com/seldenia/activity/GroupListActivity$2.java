/*
 * Click handler for the add-group button in GroupListActivity's title bar; it opens
 * SelectContactChatGroupActivity with no extras.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.view.View;

class GroupListActivity$2 implements View.OnClickListener {
    final  GroupListActivity this$0;

    GroupListActivity$2(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        this.this$0.startActivity(new Intent(this.this$0.getBaseContext(), SelectContactChatGroupActivity.class));
    }
}
