/*
 * Click handler for the title bar's home button that treats a tap like the back key in
 * GroupListActivity.
 */
package com.seldenia.activity;

import android.view.View;

class GroupListActivity$1 implements View.OnClickListener {
    final  GroupListActivity this$0;

    GroupListActivity$1(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        this.this$0.onBackPressed();
    }
}
