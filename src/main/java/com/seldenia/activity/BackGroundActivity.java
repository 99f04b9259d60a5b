/*
 * Lets the user pick a chat background for one user and chat type. onCreate shows the saved
 * background and starts a CallbackTask keyed by LOAD_THEME_KEY; onWork builds the candidate list,
 * and onFinish2 fills a horizontal list and preselects the saved entry. Tapping an entry previews
 * it through onThemeSelected. The set button stores the choice with SeldeNiaUtils.setThemeBase and
 * returns RESULT_OK. currentImage is the state shared by the preview, preselection and save steps.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.adapter.ThemeAdapter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.seldenia.sephiroth.widget.HListView;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppController;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;

import java.util.ArrayList;
import java.util.List;

public class BackGroundActivity extends BaseActivity implements
    ThemeAdapter.ThemeSelectListener {

  private ImageView backgroundView;
  private static String LOAD_THEME_KEY = "load_theme";
  HListView listView;
  List<String> imagePaths;
  ThemeAdapter adapter;
  String currentImage;
  int userId = 0, chatType = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.seldenia_activity_background);
    backgroundView = (ImageView) findViewById(R.id.imv_background);
    getSupportActionBar().setTitle(R.string.seldenia_background);
    findViewById(R.id.btn_set_theme).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // With no saved or picked image, nothing is stored, but the activity still finishes with
        // RESULT_OK.
        if (currentImage != null) {
          SeldeNiaUtils.setThemeBase(userId, chatType, currentImage);
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
      }
    });

    // Missing extras fall back to user 0 and chat type 1. Both must be read before getThemeBase,
    // because the saved background is looked up by this pair.
    userId = getIntent().getIntExtra("userId", 0);
    chatType = getIntent().getIntExtra("chatType", 1);
    currentImage = SeldeNiaUtils.getThemeBase(userId, chatType);
    loadBackground(currentImage);
    // This key comes back as params[0] in onWork and is expected as result[0] in
    // onFinish2, where it selects the branch to run.
    new CallbackTask(this).execute(LOAD_THEME_KEY);
  }

  @Override
  public void onStart2() {

  }

  @Override
  public void onWork(Object... params) {
    if (((String) params[0]).equals(LOAD_THEME_KEY)) {
      imagePaths = new ArrayList<>();
      for (int i = 0; i <= ApiUrls.ChatBackgrounds.resourceIds.length - 1; i++) {
        String imageUri = "drawable://" + ApiUrls.ChatBackgrounds.resourceIds[i];
        imagePaths.add(imageUri);
      }
    }
  }

  @Override
  public void onFinish2(Object[] result) {
    if (((String) result[0]).equals(LOAD_THEME_KEY)) {
      listView = (HListView) findViewById(R.id.lv_background);
      listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
      adapter = new ThemeAdapter(getBaseContext(), imagePaths, this);
      listView.setAdapter(adapter);
      try {
        // If currentImage is null, equals throws and the catch skips preselection. A path that
        // matches no entry leaves nothing selected.
        for (final String path : imagePaths) {
          if (currentImage.equals(path)) {
            // The 200 ms delay makes the selection run after this callback, once the adapter has
            // been attached, rather than during it.
            listView.postDelayed(new Runnable() {
              @Override
              public void run() {
                adapter.setSelectedPosition(imagePaths.indexOf(path));
                listView.requestFocusFromTouch();
                listView.setSelection(imagePaths.indexOf(path));
              }
            }, 200);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public final void onThemeSelected(String url) {
    currentImage = url;
    if (backgroundView != null) {
      loadBackground(url);
    }
  }

  private void loadBackground(String url) {
    AppController.getInstance().loadImage(url, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {

      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        if (null != bitmap) {
          // The bitmap is stretched to the screen size held in AppState and tiled with REPEAT. On
          // a failed load or a null bitmap, the view keeps its previous image.
          BitmapDrawable ob =
              new BitmapDrawable(getResources(),
                  Bitmap.createScaledBitmap(bitmap, AppState.screenSize.x, AppState.screenSize.y,
                      false));
          ob.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
          backgroundView.setImageDrawable(ob);
        }
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {

      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, so only the home button has an effect and no item reaches the
    // superclass.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return true;
  }

}
