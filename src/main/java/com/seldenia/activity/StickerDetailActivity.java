/*
 * Shows one sticker set and lets the user download or delete its files. A click on the download
 * button starts a CallbackTask whose onWork fetches the set's zip over HTTP into the ".sticker"
 * cache directory, unpacks it with unzip, rescales the PNG images, and then posts the finished
 * state through handler. The fields downloading, downloaded and cancelled are shared by onClick,
 * onBackPressed, unzip and onWork. While downloading, a second click cancels and removes the
 * partial files, and back is ignored. A finished download or deletion is announced by a local
 * broadcast that carries the set's id.
 */
package com.seldenia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.StickerSet;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldenia.util.BitmapUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.NotifyAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickerDetailActivity extends BaseActivity {
    Button downloadButton;
    ProgressBar progressBar;
    TextView percentText;
    View loadingView;
    private StickerSet stickerSet;
    /**
     * Created with the activity, so it posts to the main looper. onWork sends progress and
     * completion updates through it.
     */
    private Handler handler = new Handler();
    /**
     * True from the click that starts a task until the task ends, fails or is cancelled. While
     * true, the next click cancels instead of starting, and back does nothing.
     */
    boolean downloading = false;
    /**
     * Set by onWork once unzip and resizing have finished. It lets a click that arrives while
     * downloading is still true report the set as loaded instead of cancelling it.
     */
    private boolean downloaded = false;
    /**
     * onWork's read loop and unzip check this between reads and between entries, so setting it
     * stops both at their next check.
     */
    boolean cancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_sticker_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The launching extras take precedence, and saved state is read only when the intent
            // carries no extras.
            stickerSet = extras.getParcelable("sticker_set");
        } else if (savedInstanceState != null) {
            stickerSet = savedInstanceState.getParcelable("sticker_set");
        }

        getSupportActionBar().setTitle(R.string.seldenia_sticker);

        loadingView = findViewById(R.id.v_loading);
        progressBar = (ProgressBar) findViewById(R.id.pr_loading);
        percentText = (TextView) findViewById(R.id.tv_percent);
        downloadButton = (Button) findViewById(R.id.btn_download);
        // Set id 1 gets no click listener, so it can be neither downloaded nor deleted here. When
        // it is downloaded, its button only reads as downloaded.
        if (stickerSet.id != 1) {
            downloadButton.setOnClickListener(this);
        }
        if (stickerSet.downloaded) {
            if (stickerSet.id != 1) {
                downloadButton.setText(R.string.seldenia_delete);
            } else {
                downloadButton.setText(R.string.seldenia_downloaded);
            }
        } else {
            downloadButton.setText(R.string.seldenia_download);
        }

        TextView nameText = (TextView) findViewById(R.id.tv_name);
        nameText.setText(stickerSet.name);
        ImageView miniImageView = (ImageView) findViewById(R.id.im_mini_cover);
        ImageLoader.getInstance().displayImage(stickerSet.miniCover, miniImageView);
        ImageView fullImageView = (ImageView) findViewById(R.id.im_full_cover);
        ImageLoader.getInstance().displayImage(stickerSet.fullCover, fullImageView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores stickerSet under the key that onCreate reads back when the intent has no extras.
        outState.putParcelable("sticker_set", stickerSet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed for the whole download, including the home button, which is routed
        // here.
        if (!downloading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_download) {
            // There are three outcomes. An idle, not-downloaded set starts a download. A click
            // during a download either completes it or cancels it. A downloaded set asks for
            // deletion.
            if (!stickerSet.downloaded) {
                if (!downloading) {
                    // cancelled is cleared before the task starts. Otherwise an earlier cancel
                    // would end the new read loop and unzip at once.
                    cancelled = false;
                    downloading = true;
                    loadingView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    downloadButton.setText(R.string.seldenia_cancel);
                    new CallbackTask(this).execute();
                } else {
                    // Reached when onWork has already set downloaded while downloading is still
                    // true. The set is then reported as loaded and the screen closes.
                    if (downloaded) {
                        Intent intent = new Intent(NotifyAction.DONE_LOAD_STICKER.getKey());
                        intent.putExtra("id", stickerSet.id);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();
                    } else {
                        // Cancelling deletes the set's <id> folder and the <id>.zip file under the
                        // ".sticker" cache directory. onWork's read loop then stops, and unzip
                        // returns false.
                        cancelled = true;
                        downloading = false;
                        File stickerFolder = new File(SeldeNiaUtils.getCacheSubDir(this, ".sticker"), String.valueOf(stickerSet.id));
                        File tmpZipFile = new File(SeldeNiaUtils.getCacheSubDir(this, ".sticker"), stickerSet.id + ".zip");
                        SeldeNiaUtils.deleteRecursively(stickerFolder);
                        SeldeNiaUtils.deleteFile(tmpZipFile.getPath());
                        loadingView.setVisibility(View.GONE);
                        downloadButton.setText(R.string.seldenia_download);
                    }
                }
            } else {     
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.seldenia_delete_sticker_set);
                builder.setNegativeButton(R.string.seldenia_cancel, null);
                builder.setPositiveButton(R.string.seldenia_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the <id> subfolder is removed. State, button text and broadcast
                        // change only when deleteRecursively reports success; otherwise a toast is
                        // shown and the set stays marked downloaded.
                        String path = new File(SeldeNiaUtils.getCacheSubDir(StickerDetailActivity.this, ".sticker"), String.valueOf(stickerSet.id)).getPath();
                        if (SeldeNiaUtils.deleteRecursively(new File(path))) {
                            AppState.hasNewFeeds = true;
                            stickerSet.downloaded = false;
                            downloadButton.setText(R.string.seldenia_download);
                            Intent intent = new Intent(NotifyAction.DONE_DELETE_STICKER.getKey());
                            intent.putExtra("id", stickerSet.id);
                            LocalBroadcastManager.getInstance(StickerDetailActivity.this).sendBroadcast(intent);
                        } else {
                            SeldeNiaUtils.showCenteredToast(StickerDetailActivity.this, getString(R.string.seldenia_del_sticker_fail));
                        }
                    }
                });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Extracts each entry of zipFile under targetDirectory. It returns true only when the whole
     * archive was read without an exception and cancelled never became set. If already cancelled,
     * it returns false without opening the file.
     */
    private boolean unzip(String zipFile, String targetDirectory) {
        boolean success = false;
        if (!cancelled) {
            try {
                FileInputStream fis = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(fis);
                // Entries resolving outside this directory are skipped
                String targetPath = new File(targetDirectory).getCanonicalPath() + File.separator;
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        String name = ze.getName();
                        File file = new File(targetDirectory, name);
                        if (file.getCanonicalPath().startsWith(targetPath)) {
                            file.mkdirs();
                        }
                    } else {
                        if (!cancelled) {
                            if (!ze.isDirectory()) {
                                String fileName = ze.getName();
                                byte[] buffer = new byte[1024];
                                int count;
                                File file = new File(targetDirectory, fileName);
                                if (!file.getCanonicalPath().startsWith(targetPath)) {
                                    continue;
                                }
                                FileOutputStream fout = new FileOutputStream(file);
                                // A cancel partway through an entry ends this copy early. Later
                                // file entries are skipped, directory entries are still created,
                                // and success ends up false.
                                while (!cancelled && (count = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, count);
                                }
                                zis.closeEntry();
                                fout.close();
                            }
                        }
                    }
                }
                zis.close();
                success = !cancelled;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Nothing is shown before the task, because onWork drives the loading view itself.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... objects) {
        // A bad server response or an exception puts the button back to Download.
        Runnable downloadFailed = new Runnable() {
            @Override
            public void run() {
                cancelled = true;
                // Clearing downloading re-enables back and makes the next click start a fresh
                // download.
                downloading = false;
                downloadButton.setText(R.string.seldenia_download);
                loadingView.setVisibility(View.GONE);
                SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_download_sticker_unsuccess));
            }
        };
        try {
            URL url = new URL(stickerSet.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            SeldeNiaUtils.getInitials(stickerSet.url);

            // Any status other than 200 runs downloadFailed.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File zipFile = new File(SeldeNiaUtils.getCacheSubDir(this, ".sticker"), stickerSet.id + ".zip");
                FileOutputStream fos = new FileOutputStream(zipFile);
                InputStream is = connection.getInputStream();
                int totalSize = connection.getContentLength();
                int downloadedSize = 0;
                byte[] buffer = new byte[1024];
                int bufferLength;
                // Reading ends on a cancel, or when read returns 0 or -1 at end of stream.
                while (!cancelled) {
                    if ((bufferLength = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // For example, 256000 of 512000 bytes gives 25600000 / 512000 = 50, which
                        // is posted as 50%.
                        final int percent = (downloadedSize * 100) / totalSize;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                                percentText.setText(percent + "%");
                            }
                        });
                    } else {
                        break;
                    }
                }
                // The zip is closed before unzip opens it, even after a cancel. In that case unzip
                // returns false at once and the zip is removed below.
                fos.close();
                // Entries are unpacked straight into the ".sticker" directory, the same directory
                // that holds the zip.
                File stickerFolder = SeldeNiaUtils.getCacheSubDir(this, ".sticker");
                if (!stickerFolder.exists()) {
                    stickerFolder.mkdir();
                }
                if (unzip(zipFile.getPath(), stickerFolder.getPath())) {
                    SeldeNiaUtils.deleteFile(zipFile.getPath());
                    // Sticker images are scaled to a quarter of the screen width
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    // For example, a 1080-pixel-wide display gives 270, and every image becomes
                    // 270 by 270 whatever its own aspect ratio.
                    int reSize = display.getWidth() / 4;
                    int i = 0;
                    // Only names directly inside ".sticker" are listed. icon.png and names without
                    // ".png" are left alone; every other file is overwritten with its scaled
                    // image.
                    String[] listFileName = stickerFolder.list();
                    if (listFileName != null && listFileName.length > 0) {
                        while (i < listFileName.length) {
                            String fn = listFileName[i];
                            if (!fn.equals("icon.png") && fn.contains(".png")) {
                                Bitmap b = BitmapUtils.loadSampledBitmap(new File(stickerFolder, fn));
                                b = Bitmap.createScaledBitmap(b, reSize, reSize, true);
                                File file = new File(stickerFolder, fn);
                                FileOutputStream resize = new FileOutputStream(file);
                                b.compress(Bitmap.CompressFormat.PNG, 100, resize);
                                resize.flush();
                                resize.close();
                            }
                            i++;
                        }
                    }

                    // These fields change before the posted block sets stickerSet.downloaded, so
                    // onClick sees the finished state first.
                    downloaded = true;
                    downloading = false;
                    AppState.hasNewFeeds = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The button now reads Delete and stickerSet.downloaded is true, so
                            // the next click opens the delete dialog.
                            stickerSet.downloaded = true;
                            loadingView.setVisibility(View.GONE);
                            downloadButton.setText(R.string.seldenia_delete);
                            Intent intent = new Intent(NotifyAction.DONE_LOAD_STICKER.getKey());
                            intent.putExtra("id", stickerSet.id);
                            LocalBroadcastManager.getInstance(StickerDetailActivity.this).sendBroadcast(intent);
                        }
                    });
                }
                // A cancel during reading or unzip leaves the zip behind, so it is deleted here.
                if (cancelled) {
                    SeldeNiaUtils.deleteFile(zipFile.getPath());
                }
            } else {
                Log.e("TAG", "Bad server response : " + connection.getResponseMessage());
                runOnUiThread(downloadFailed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(downloadFailed);
        }
    }

    @Override
    public void onFinish2(Object[] loadedPhotos) {

    }

}
