/*
 * Inflates the row once, keeps its views and tags the row with the holder so it can be reused.
 * bind then fills the views for one message and installs a click listener that either opens the
 * cached file or starts a FileDownloadTask and registers it under the message's chatType.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileDownloadTask;
import com.seldenia.cache.UnreadCountCache;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.io.File;

/**
 * Row for a received file: name, size (offset, in KB) and a download or open icon. retryCount 0
 * means not downloaded yet, 1 downloaded to cache/file/&lt;name&gt;.
 */
public final class FileToHolder extends MessageRow {
    private Context context;
    private TextView messageText;
    private TextView typeText;
    private TextView timeText;
    private ImageView openIcon;

    @SuppressLint("InflateParams")
    public FileToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        rowView = inflater.inflate(R.layout.seldenia_row_file_to, null);
        messageText = (TextView) rowView.findViewById(R.id.tv_message);
        typeText = (TextView) rowView.findViewById(R.id.tv_type_file);
        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        openIcon = (ImageView) rowView.findViewById(R.id.im_open_file);
        rowView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        messageText.setText(message.content);
        timeText.setText(message.title);
        int length = message.offset;
        String size;
        // offset is treated as kilobytes: 2048 gives 2048 / 1024 = 2, so "2.00MB", while 500 gives
        // 0 and is shown as "500.00KB". Because of integer division, anything under 1024 is shown
        // in KB.
        if (length / 1024 > 0)
            size = String.format("%.2f", length / 1024f) + "MB";
        else
            size = String.format("%.2f", (float) length) + "KB";
        typeText.setText(size);
        // Only retryCount 1 shows the open icon; every other value shows the download icon.
        if (message.retryCount == 1) {
            openIcon.setImageResource(R.drawable.seldenia_ic_open_file);
        } else {
            openIcon.setImageResource(R.drawable.seldenia_ic_download_file);
        }
        // Set on every bind because the row is reused, so the listener always captures the message
        // currently shown.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "file"), message.content);
                // A retryCount of 1 whose file is gone from the cache falls through to a new
                // download. A tap while a count is held under this chatType starts nothing, so
                // repeated taps do not start a second task for the same key.
                if (message.retryCount == 1 && file.exists()) {
                    SeldeNiaUtils.openFile(file.getAbsolutePath());
                } else if (!UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
                    // The download reports its progress under chatType and broadcasts
                    // DOWNLOAD_COMPLETE, which the chat screens use to redraw this row.
                    FileDownloadTask task = new FileDownloadTask(message);
                    // The thread pool executor lets the download run alongside other AsyncTasks
                    // instead of queuing behind them on the serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, task);
                }
            }
        });
    }
}
