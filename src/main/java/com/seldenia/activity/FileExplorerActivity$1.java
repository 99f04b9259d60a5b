/*
 * Item click handler for FileExplorerActivity's list that branches on the clicked SettingEntry's
 * version. Version -1 goes up a level, and 1 opens the entry's value as a folder and raises depth.
 * Any other version returns the value as the picked path.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.seldenia.database.model.SettingEntry;

class FileExplorerActivity$1 implements AdapterView.OnItemClickListener {
    final  FileExplorerActivity this$0;

    FileExplorerActivity$1(final FileExplorerActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        final SettingEntry settingEntry = (SettingEntry)this.this$0.adapter.getItem(n);
        if(settingEntry.version == -1) {
            this.this$0.onBackPressed();
        }
        else if(settingEntry.version == 1) {
            this.this$0.onThemeSelected(settingEntry.value);
            ++this.this$0.depth;
        }
        else {
            final Intent intent = this.this$0.getIntent();
            intent.putExtra("path", settingEntry.value);
            // -1 is Activity.RESULT_OK; the caller gets its own launching intent back with the
            // "path" extra added.
            this.this$0.setResult(-1, intent);
            this.this$0.finish();
        }
    }
}
