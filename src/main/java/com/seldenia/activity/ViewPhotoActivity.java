/*
 * Shows one photo full screen from a path given in the launching intent, with pinch zoom and a
 * header bar that a single tap toggles and that hides itself two seconds after opening unless
 * keepHeaderVisible is set. The image loads through the shared image loader with a placeholder
 * drawable, and a failed load closes the screen and turns off saving. The download button builds a
 * target file path in the picture cache folder, keeps it in a field, and starts a callback task
 * given this activity. The hooks below then show a loading dialog, download the file if it is
 * absent, report the save and request a media scan.
 */
package com.seldenia.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.TaskCallback;

import java.io.File;

public class ViewPhotoActivity extends BaseActivity implements TaskCallback {
  /**
   * Starts empty so that the length check in the download handler skips saving when no path is
   * supplied; getString can still leave it null, hence the null check there too.
   */
  private String photoPath = "";
  private ImageViewTouch imageView;
  private boolean keepHeaderVisible = false;
  private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
          .cacheInMemory(true).cacheOnDisk(true)
          .resetViewBeforeLoading(true)
          .showImageOnLoading(R.drawable.seldenia_photo_loading)
          .showImageForEmptyUri(R.drawable.seldenia_photo_loading)
          .showImageOnFail(R.drawable.seldenia_photo_loading)
          .resetViewBeforeLoading(true).build();
  private ProgressBar progressBar;
  /**
   * Set by the download click handler before the task starts, then read by onWork and onFinish2,
   * so it carries the target path between them.
   */
  private String savedFilePath = "";
  private boolean downloadEnabled = true;
  private View headerView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.seldenia_view_photo);

    progressBar = (ProgressBar) findViewById(R.id.pr_loading);

    // Intent extras win over saved state; saved state is read only when the intent carries no
    // extras at all.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      photoPath = bundle.getString("photo_path");
    } else if (savedInstanceState != null) {
      photoPath = savedInstanceState.getString("photo_path");
    }

    headerView = findViewById(R.id.v_header);
    findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    View btnDownload = findViewById(R.id.btn_download);
    btnDownload.setVisibility(View.VISIBLE);
    btnDownload.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (downloadEnabled) {
          if(SeldeNiaUtils.isNetworkAvailable(getBaseContext())){
              if (photoPath != null && photoPath.length() > 0) {
                // Timestamp name is the fallback: a path made only of slashes splits into zero
                // parts, because trailing empty strings are dropped.
                String filename = System.currentTimeMillis() + ".jpg";
                String[] parts = photoPath.split("/");
                if (parts.length > 0)
                  filename = parts[parts.length - 1];
                // For example, "photos/cat.png" gives "cat.png", which becomes "cat.png.jpg";
                // "photos/cat.jpg" stays "cat.jpg".
                if (!filename.endsWith(".jpg"))
                  filename += ".jpg";
                savedFilePath = SeldeNiaUtils.getCacheSubDir(ViewPhotoActivity.this, "picture")
                        + "/" + filename;
                new CallbackTask(ViewPhotoActivity.this).execute();
              }
          }else{
              SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_no_connection));
          }
        }
      }
    });
    imageView = (ImageViewTouch) findViewById(R.id.im_photo);
    imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
      @Override public void onSingleTapConfirmed() {
        if (headerView.getVisibility() == View.VISIBLE) {
          headerView.setVisibility(View.GONE);
        } else {
          headerView.setVisibility(View.VISIBLE);
        }
      }
    });
    // The progress bar shows from load start and hides on complete, cancel or failure.
    ImageLoader.getInstance().displayImage(photoPath, imageView,
            displayOptions, new ImageLoadingListener() {
              @Override
              public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
              }

              @Override
              public void onLoadingFailed(String imageUri, View view,
                                          FailReason failReason) {
                // A failed load turns off saving and leaves the screen, so the download handler
                // never runs against an image that could not be loaded.
                downloadEnabled = false;
                progressBar.setVisibility(View.GONE);
                finish();
              }

              @Override
              public void onLoadingComplete(String imageUri, View view,
                                            Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
              }

              @Override
              public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
              }
            });

    // Only the 2000 ms total matters; the 1000 ms tick does nothing.
    new CountDownTimer(2000, 1000) {

      @Override public void onTick(long millisUntilFinished) {

      }

      @Override public void onFinish() {
        if (!keepHeaderVisible) {
          headerView.setVisibility(View.GONE);
        }
      }
    }.start();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keeps the path so onCreate can restore it when the intent has no extras.
    outState.putString("photo_path", photoPath);
  }

  @Override public void onStart2() {
    showLoading(R.string.seldenia_loading);
  }

  @Override public void onWork(Object... params) {
    String url = photoPath;
    String filePath = savedFilePath;
    // An existing file is reused, so tapping download again for the same name skips the network.
    boolean fileExisted = new File(filePath).exists();
    if (!fileExisted)
      SeldeNiaUtils.downloadFile(filePath, url);
  }

  @Override public void onFinish2(Object[] params) {
    dismissLoadingDialog();
    String filePath = savedFilePath;
    // The toast names the app name plus "/picture" as the save location.
    SeldeNiaUtils.showCenteredToast(
            ViewPhotoActivity.this,
            getString(R.string.seldenia_done_download, SeldeNiaSdk.getInstance()
                    .getAppName() + "/picture"));

    // Request scan file
    SeldeNiaUtils.scanMediaFile(filePath, ViewPhotoActivity.this);
  }
}
