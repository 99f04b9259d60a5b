/*
 * Screen that browses folders and hands a chosen file path back to the activity that launched it.
 * It starts at two roots, external storage and the app's external cache dir. Each folder opened
 * through onThemeSelected is scanned in a CallbackTask: onWork builds the new items and onFinish2
 * shows them. The depth field counts levels below the roots, and onBackPressed uses it to step to
 * the parent, back to the roots, or out of the screen.
 */
package com.seldenia.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.FileAdapter;
import com.seldenia.database.model.SettingEntry;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.FileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerActivity extends BaseActivity {
    private ListView listView;
    private List<SettingEntry> items = new ArrayList<SettingEntry>();
    FileAdapter adapter;
    String currentPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_file_explorer);
        getSupportActionBar().setTitle(R.string.seldenia_app_explorer);
        listView = (ListView) findViewById(R.id.lv_file);
        listView.setOnItemClickListener(new FileExplorerActivity$1(this));
        loadRoots();
    }

    @Override
    public void onBackPressed() {
        // Example: roots (0), open storage (1), open a subfolder (2); back opens the parent of
        // currentPath at depth 1, the next back reloads the roots at depth 0, and a third back
        // finishes.
        if (depth > 1) {
            onThemeSelected((new File(currentPath)).getParent());
            depth--;
        } else if (depth == 1) {
            loadRoots();
        } else {
            finish();
        }
    }

    /**
     * 0 at the roots; the item handler raises it each time a folder opens, and onBackPressed
     * lowers it.
     */
    int depth = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button leaves at once, whatever the depth.
                finish();
                break;

            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    private void loadRoots() {
        depth = 0;
        getSupportActionBar().setTitle(R.string.seldenia_app_explorer);
        items = new ArrayList<SettingEntry>();


        this.getBaseContext();
        String extStoragePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When storage is not mounted, the entry is still listed, with a null value.
            extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        SettingEntry extEntry = new SettingEntry();
        extEntry.value = extStoragePath;
        extEntry.key = getString(R.string.seldenia_external_storage);
        extEntry.version = 1;
        items.add(extEntry);

        String cachePath = SeldeNiaUtils.getExternalCacheDir(this.getBaseContext()).getAbsolutePath();
        SettingEntry entry = new SettingEntry();
        entry.value = cachePath;
        entry.key = SeldeNiaSdk.getInstance().getAppName();
        // Both roots carry version 1, so a click opens them as folders.
        entry.version = 1;
        items.add(entry);

        if (items != null) {
            if (adapter == null) {
                adapter = new FileAdapter(this.getBaseContext(), items);
                listView.setAdapter(adapter);
            } else {
                adapter.setFiles(items);
            }
        }
    }

    /**
     * currentPath is set before the scan so that onFinish2 can show it as the title and a later
     * back can find its parent.
     */
    void onThemeSelected(String path) {
        currentPath = path;
        showLoading(R.string.seldenia_loading);
        // the path travels in the second slot; the first stays empty
        Object[] params = new Object[2];
        params[1] = path;
        new CallbackTask(this).execute(params);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... params) {
        String path = (String) params[1];

        items = new ArrayList<SettingEntry>();

        // The list always starts with a "..." entry of version -1, which the click handler treats
        // as back.
        SettingEntry up = new SettingEntry();
        up.version = -1;
        up.key = "...";
        items.add(up);

        List<SettingEntry> list = FileScanner.scanDirectory(path);
        // A null or empty scan leaves only the up entry.
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
    }

    @Override
    public void onFinish2(Object[] params) {
        // The loading dialog is dismissed before the emptiness check, so it is closed on both
        // paths.
        dismissLoadingDialog();
        if (items == null || items.size() == 0) {
            return;
        }
        if (adapter == null) {
            adapter = new FileAdapter(this.getBaseContext(), items);
            listView.setAdapter(adapter);
        } else {
            adapter.setFiles(items);
        }
        getSupportActionBar().setTitle(currentPath);
    }
}
