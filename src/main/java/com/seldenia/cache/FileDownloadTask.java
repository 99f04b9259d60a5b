/*
 * Downloads a message's file from message.jumpUrl on an AsyncTask background thread, saving it in
 * the app cache's "file" subdirectory under the name held in message.content. Progress lives in
 * the shared UnreadCountCache keyed by message.chatType. onPreExecute sets it to 0, download
 * raises it toward 100, and onPostExecute reads it to choose between a failure toast and marking
 * the message downloaded. cancel sets a stop flag, drops the connection and removes the progress
 * entry, and both the read loop and onPostExecute check that flag.
 */
package com.seldenia.cache;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class FileDownloadTask extends AsyncTask {
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private HttpURLConnection urlConnection = null;
    /**
     * Set by cancel while a connection is open. The read loop stops on it, and onPostExecute skips
     * the failure toast when it is set.
     */
    boolean stopped = false;
    private IMMessage message;

    @Override
    protected final Object doInBackground(Object[] params) {
        return download();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // The background result is null on a finished read or an error text otherwise. The outcome
        // below is decided from the stored progress, not from this string.
        String str = (String) obj;

        try {
            int progress = UnreadCountCache.UnreadCountCacheHolder.getInstance().getCount(message.chatType);
            // Anything below 100 means the file did not finish, for example 4,000 of 10,000 bytes
            // leaves 40. After cancel the entry is gone, so getCount gives 0, but stopped
            // suppresses the toast.
            if (progress < 100) {
                if (!stopped) {
                    UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(message.chatType);
                    SeldeNiaUtils.showCenteredToast(AppState.appContext,
                            AppState.appContext.getString(R.string.seldenia_download_file_fail) + " " + message.content);
                }
            } else {
                // Downloaded: stored as such, and the chat screens redraw the row with the open icon.
                message.retryCount = 1;
                AppState.dbHelper.updateMessage(message);
                Intent intent = new Intent(NotifyAction.DOWNLOAD_COMPLETE.getKey());
                // The broadcast carries message.chatType under "msgId", the same key used for the
                // progress entry.
                intent.putExtra("msgId", message.chatType);
                intent.putExtra("downloaded", 1);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(str);
    }

    public FileDownloadTask(IMMessage localIMMessage) {
        this.message = localIMMessage;
    }

    /**
     * The connection is dropped only when one is open, but the progress entry is always removed,
     * so a stop before connecting still clears it.
     */
    public final void cancel() {
        if (urlConnection != null) {
            try {
                stopped = true;
                urlConnection.disconnect();
                urlConnection = null;
            } catch (Exception e) {
            }
        }
        UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(message.chatType);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Starting at 0 marks the download as in progress before the background work begins.
        UnreadCountCache.UnreadCountCacheHolder.getInstance().putCount(message.chatType, 0);
    }

    private String download() {
        try {
            new StringBuilder("url=").append(message.jumpUrl);
            // "." under the cache directory resolves to the directory itself and gives the base
            // for the containment check below.
            File baseDir = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "file"), ".");
            File fileToSave = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "file"), message.content);
            // A name in message.content that resolves outside the cache directory, such as one
            // with "../" segments, returns an error text before any request is made.
            if (!isInsideDir(baseDir, fileToSave)) {
                return "Invalid file name " + message.content;
            }
            URL localURL = new URL(message.jumpUrl);
            urlConnection = ((HttpURLConnection) localURL.openConnection());
            urlConnection.connect();
            // Any status other than 200 returns an error text with nothing written, and progress
            // stays at 0, so onPostExecute shows the failure toast.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String msg = "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                return msg;
            }
            int contentLength = urlConnection.getContentLength();
            inputStream = urlConnection.getInputStream();
            outputStream = new FileOutputStream(fileToSave);
            byte[] buffer = new byte[4096];
            long totalRead = 0;
            int len;
            int progress;
            while ((len = inputStream.read(buffer)) != -1) {
                if (stopped) {
                    break;
                }
                if (isCancelled()) {
                    inputStream.close();
                    break;
                }
                totalRead += len;
                // Progress is updated only when the server sends a length. Otherwise it is set to
                // 100 once the stream ends.
                if (contentLength > 0) {
                    // Multiplying before dividing keeps whole-number precision, for example 2,500
                    // of 10,000 bytes gives 25. Because totalRead is a long, the product does not
                    // overflow for large files.
                    progress = (int) (totalRead * 100 / contentLength);
                    publishProgress(new Integer[]{progress});
                    UnreadCountCache.UnreadCountCacheHolder.getInstance().putCount(message.chatType, progress);
                }
                outputStream.write(buffer, 0, len);
            }
            // When the server sends no length, progress reaches 100 only here, after the stream
            // ends without a stop or cancel.
            if (contentLength <= 0 && !stopped && !isCancelled()) {
                UnreadCountCache.UnreadCountCacheHolder.getInstance().putCount(message.chatType, 100);
            }
        } catch (SocketTimeoutException e) {
            // A timeout runs cancel, which removes the progress entry and sets stopped, so
            // onPostExecute shows no toast. The method then returns null.
            e.printStackTrace();
            this.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures return their text. The stored progress, still below 100, sends
            // onPostExecute down the failure path.
            return e.toString();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links. The appended separator makes a sibling
     * such as "file2" fail the prefix test against "file/".
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}
