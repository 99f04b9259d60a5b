/*
 * Displays one image full-screen with pinch zoom and a header that a tap toggles. onCreate takes
 * the paths from the intent extras, or from the saved state when there are none. It passes pathExt
 * to Universal Image Loader, whose listener drives the progress bar and closes the screen on
 * failure. A two-second timer then hides the header unless keepHeaderVisible is set.
 */
package com.seldenia.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;

import com.seldenia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.seldenia.util.TaskCallback;

public class ReviewPhotoActivity extends BaseActivity implements TaskCallback {
    private String path = "";
    private View header;
    private String pathExt = "";
    private ProgressBar loadingProgress;
    private ImageViewTouch photoView;

    private boolean keepHeaderVisible = false;
    @SuppressWarnings("deprecation")
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_view_photo);
        loadingProgress = (ProgressBar) findViewById(R.id.pr_loading);
        Bundle extras = getIntent().getExtras();
        // Intent extras take precedence; the saved bundle is read only when the activity was
        // started without extras.
        if (extras != null) {
            path = extras.getString("path");
            pathExt = extras.getString("path_ext");
        } else if (savedInstanceState != null) {
            path = savedInstanceState.getString("photo_path");
            pathExt = savedInstanceState.getString("path_ext");
        }
        findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header = findViewById(R.id.v_header);
        photoView = (ImageViewTouch) findViewById(R.id.im_photo);
        // FIT_TO_SCREEN scales the whole image to fit the view as the starting zoom level.
        photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // Only a confirmed single tap flips the header, so a double tap used for zooming
                // does not toggle it.
                if (header.getVisibility() == View.VISIBLE) {
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only pathExt is displayed; path is held just for the saved state.
        ImageLoader.getInstance().displayImage(pathExt, photoView, displayOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        loadingProgress.setVisibility(View.GONE);
                        // A failed load closes the viewer instead of leaving an empty screen.
                        finish();
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        loadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                });
        // Hide the header shortly after opening unless it should stay visible
        new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Fires once when the 2000 ms run ends, since onTick does nothing. If the user
                // already hid the header this has no effect, and if they showed it again it is
                // hidden.
                if (!keepHeaderVisible) {
                    header.setVisibility(View.GONE);
                }
            }
        }.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        outState.putString("path_ext", pathExt);
    }

}
