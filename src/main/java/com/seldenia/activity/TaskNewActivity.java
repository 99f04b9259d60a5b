/*
 * Builds a form for a new task with title, assignee, description, date views and an attachment
 * grid. The grid is backed by a list of SettingEntry whose version field marks the kind: 10 is the
 * trailing "add" placeholder, 4 an image, 0 any other file. Tapping the placeholder on Android M
 * or later first checks storage permissions. It either opens FileExplorerActivity with request
 * code 1 or asks for the missing permissions with code 0, and onRequestPermissionsResult opens the
 * explorer once all are granted. onActivityResult inserts the chosen file before the placeholder,
 * and refreshAttachments rebinds the grid. OK and cancel both just close the screen.
 */
package com.seldenia.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.adapter.FileAttachAdapter;
import com.seldenia.database.model.SettingEntry;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskNewActivity extends BaseActivity {

    private ExpandableHeightGridView attachmentGrid;
    private EditText assignEdit;


    private TextView fromDateView;
    private TextView toDateView;

    private ImageView addSchedule1View;
    private ImageView addSchedule2View;

    private EditText titleEdit;
    private EditText descriptionEdit;
    private TextView okView;
    private TextView cancelView;

    private Calendar fromCalendar;
    private Calendar toCalendar;

    /**
     * Backing list shared with the adapter; refreshAttachments keeps a version-10 placeholder as
     * its last element.
     */
    List<SettingEntry> attachments = new ArrayList<SettingEntry>();
    private FileAttachAdapter adapter;

    private int fromYear = -1;
    private int fromMonth = -1;
    private int fromDay = -1;
    private int toYear = -1;
    private int toMonth = -1;

    private int toDay = -1;
    private int attachmentCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_task_new);
        getSupportActionBar().hide();

        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        attachmentGrid = (ExpandableHeightGridView) findViewById(R.id.gv_attach);
        attachmentGrid.setExpanded(true);

        // Columns are the screen width divided by 100dp in pixels, minus one; for example 1080 px
        // at density 3 gives 1080 / 300 = 3, so 2 columns.
        attachmentGrid.setNumColumns(AppState.screenSize.x / SeldeNiaUtils.dpToPx(TaskNewActivity.this, 100) - 1);

        titleEdit = (EditText) findViewById(R.id.et_title);

        assignEdit = (EditText) findViewById(R.id.et_assign);

        descriptionEdit = (EditText) findViewById(R.id.et_description);

        fromDateView = (TextView) findViewById(R.id.tv_from_date);

        toDateView = (TextView) findViewById(R.id.tv_to_date);

        okView = (TextView) findViewById(R.id.tv_ok);
        cancelView = (TextView) findViewById(R.id.tv_cancel);

        addSchedule1View = (ImageView) findViewById(R.id.im_add_schedule_1);

        addSchedule2View = (ImageView) findViewById(R.id.im_add_schedule_2);
        // Runs before the click listener is set, so the placeholder and adapter exist from the
        // start.
        refreshAttachments();

        attachmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SettingEntry entry = attachments.get(position);
                    // A tap on the placeholder starts file picking; any other tap opens the
                    // attachment.
                    if (entry.version == 10) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            List<String> permissions = new ArrayList<String>();
                            // Only permissions not yet held are collected, so the request asks for
                            // the missing ones alone.
                            if (ContextCompat
                                    .checkSelfPermission(
                                            TaskNewActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions
                                        .add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            if (ContextCompat
                                    .checkSelfPermission(
                                            TaskNewActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions
                                        .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (permissions.size() == 0) {
                                Intent intent = new Intent(TaskNewActivity.this,
                                        FileExplorerActivity.class);
                                intent.setType("*/*");
                                // Request code 1 is the only case onActivityResult handles.
                                startActivityForResult(intent,
                                        1);
                            } else {
                                String[] p = new String[permissions.size()];
                                for (int i = 0; i < permissions.size(); i++) {
                                    p[i] = permissions.get(i);
                                }

                                // Code 0 matches the case in onRequestPermissionsResult that opens
                                // the explorer after approval.
                                int requestCode = 0;
                                ActivityCompat.requestPermissions(
                                        TaskNewActivity.this, p,
                                        requestCode);
                            }
                        } else {
                            // Below M, storage permissions are granted at install, so the explorer
                            // opens straight away.
                            Intent intent = new Intent(TaskNewActivity.this,
                                    FileExplorerActivity.class);
                            intent.setType("*/*");
                            startActivityForResult(intent, 1);
                        }
                    } else if (entry.version == 4) {
                        // Images open through openPhoto with a file URI made from the stored path;
                        // other kinds pass the raw path to openFile.
                        SeldeNiaUtils.openPhoto(getBaseContext(), "file:///" + entry.value);
                    } else {
                        SeldeNiaUtils.openFile(entry.value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        assignEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Neither button reads the form; both only close the screen through onBackPressed.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void refreshAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<SettingEntry>();
        }

        // keep a trailing "add attachment" entry at the end of the list
        if (attachments.size() == 0 || attachments.get(attachments.size() - 1).version != 10) {
            SettingEntry fileEntry = new SettingEntry();
            fileEntry.version = 10;
            attachments.add(fileEntry);
        }
        // The adapter is built once; later calls hand it the same list again through setItems.
        if (adapter == null) {
            adapter = new FileAttachAdapter(this, attachments, new FileAttachAdapter.OnRemoveListener() {

                @Override
                public void onRemove(int position) {
                    // The bounds check skips stale positions so remove cannot throw.
                    if (attachments.size() > position) {
                        attachments.remove(position);
                        refreshAttachments();
                    }
                }
            });
            attachmentGrid.setAdapter(adapter);
        } else {
            adapter.setItems(attachments);
        }
        // Moves the selection past the last item so the grid scrolls toward the placeholder.
        attachmentGrid.setSelection(attachmentGrid.getCount());
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // The explorer returns the chosen file's full path in the "path" extra; a
                        // null intent or path throws and is caught below.
                        String filePath = data.getStringExtra("path");
                        int lastIndex = filePath.lastIndexOf("/");
                        // Takes the name after the last slash and the extension after its last
                        // dot. For example, "/sdcard/a/pic.png" gives "pic.png" and "png", so
                        // version 4. The match is case-sensitive, so "PIC.JPG" and dotless names
                        // stay 0.
                        String displayName = filePath.substring(lastIndex + 1);
                        String[] parts = displayName.split("\\.");
                        int version = 0;
                        if (parts.length > 1) {
                            String extension = parts[parts.length - 1];
                            if (extension.equals("jpg") || extension.equals("jpeg")
                                    || extension.equals("png")) {
                                version = 4;
                            }
                        }
                        SettingEntry entry = new SettingEntry();
                        entry.version = version;
                        entry.key = displayName;
                        entry.value = filePath;
                        // Inserting at size minus one keeps the placeholder last.
                        attachments.add(attachments.size() - 1, entry);
                        refreshAttachments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        // Counts as granted only if the result is non-empty and every entry is granted; an empty
        // result, as from an interrupted request, counts as denied.
        if (grantResults.length > 0) {
            granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        switch (requestCode) {
            case 0: {
                // On denial nothing happens, and the user can tap the placeholder again to retry.
                if (granted) {
                    // permission granted
                    Intent intent = new Intent(TaskNewActivity.this, FileExplorerActivity.class);
                    intent.setType("*/*");
                    startActivityForResult(intent,
                            1);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
