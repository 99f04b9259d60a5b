/*
 * Shows photo messages in a swipeable, zoomable pager and saves a photo into the cache when the
 * pager adapter asks. Depending on the chatType extra, the photo list comes from the database,
 * from ChatRoomActivity's message list or from the intent. A download request stores the source
 * path and a target file in photoPath and savePath, then starts a CallbackTask. Its onStart2 shows
 * a loading dialog, onWork fetches the file if it is not cached, and onFinish2 dismisses the
 * dialog, announces the file and media-scans it.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.PhotoPagerAdapter;
import com.seldenia.database.model.IMMessage;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.CusViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager over photo messages, opened at the photo whose chatType (its msg_id)
 * matches the "currentPhoto" extra.
 */
public class ViewPagerPhotoActivity extends BaseActivity implements TaskCallback {
    CusViewPager viewPager;
    private ArrayList<IMMessage> photos;
    private PhotoPagerAdapter adapter;
    private FrameLayout homeButton;
    private FrameLayout saveButton;
    private View headerView;
    private int currentPhoto;
    private int userId;
    /**
     * Written by the download callback and read by onWork. A new request overwrites both this and
     * savePath.
     */
    String photoPath = "";
    String savePath = "";
    private int chatType = 0;
    private IMMessage message = new IMMessage();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_view_pager_photo);
        Intent intent = getIntent();
        this.chatType = intent.getIntExtra("chatType", 0);
        this.userId = intent.getIntExtra("userId", 0);
        this.currentPhoto = intent.getIntExtra("currentPhoto", 0);
        // chatType 1, 2 and 4 load media messages for userId with types 1, 3 and 4. Type 3
        // collects messages of msgType 3, 4 or 11 from ChatRoomActivity.messageList. Any other
        // value takes the "listPhoto" extra.
        if (this.chatType == 1) {
            photos = (ArrayList) AppState.dbHelper.loadMediaMessages(userId, 1);
            message = intent.getParcelableExtra("message");
        } else if (this.chatType == 2) {
            photos = (ArrayList) AppState.dbHelper.loadMediaMessages(userId, 3);
            message = intent.getParcelableExtra("message");
        } else if (this.chatType == 3) {
            photos = new ArrayList<>();
            for (int i=0; i<ChatRoomActivity.messageList.size(); i++) {
                if (ChatRoomActivity.messageList.get(i).msgType == 3 || ChatRoomActivity.messageList.get(i).msgType == 4 || ChatRoomActivity.messageList.get(i).msgType == 11) {
                    photos.add(ChatRoomActivity.messageList.get(i));
                }
            }
        } else if (this.chatType == 4) {
            photos = (ArrayList) AppState.dbHelper.loadMediaMessages(userId, 4);
            message = intent.getParcelableExtra("message");
        } else {
            photos = intent.getParcelableArrayListExtra("listPhoto");
        }
        headerView = findViewById(R.id.v_header);
        viewPager = (CusViewPager) findViewById(R.id.view_pager);
        adapter = new PhotoPagerAdapter(this, photos, new PhotoPagerAdapter.PhotoListener() {
            @Override
            public void onPhotoReady(final ImageViewTouch photo) {
                photo.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // While a photo is zoomed past scale 1, the pager may not intercept, so
                        // drags pan the photo; at scale 1 a swipe changes the page. Returning true
                        // keeps every event for this view.
                        viewPager.requestDisallowInterceptTouchEvent(photo.getScale() > 1f);
                        photo.onTouchEvent(event);
                        return true;
                    }
                });
            }

            @Override
            public void onDownloadRequested(String path) {
                photoPath = path;
                if ((photoPath != null) && (photoPath.length() > 0)) {
                    // The timestamp name is used only when splitting yields no segment, as with a
                    // path of slashes alone, because split drops trailing empty strings. For
                    // example, "a/b/photo123" gives "photo123.jpg", "a/b/" gives "b.jpg" and
                    // "pic.png" gives "pic.png.jpg".
                    String photoName = System.currentTimeMillis() + ".jpg";
                    String[] result = photoPath.split("/");

                    if (result.length > 0) {
                        photoName = result[result.length - 1];
                    }

                    if (!photoName.endsWith(".jpg")) {
                        photoName = photoName + ".jpg";
                    }

                    savePath = SeldeNiaUtils.getCacheSubDir(ViewPagerPhotoActivity.this, "picture") + "/" + photoName;
                    new CallbackTask(ViewPagerPhotoActivity.this).execute();
                }

            }
        });
        viewPager.setAdapter(adapter);
        // Every match moves the pager, so the last photo with a matching chatType is shown first.
        // With no match, the pager stays on the first page.
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).chatType == currentPhoto) {
                viewPager.setCurrentItem(i);
            }
        }
        homeButton = (FrameLayout) findViewById(R.id.btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        saveButton = (FrameLayout) findViewById(R.id.btn_download);
        // The save button is hidden, so saving starts only from the adapter's download callback.
        saveButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart2() {
        showLoading(R.string.seldenia_loading);
    }

    @Override
    public void onWork(Object... objects) {
        String uri = photoPath;
        String localFile = savePath;
        File file = new File(localFile);
        // A file already present at savePath is reused without downloading.
        if (!file.exists()) {
            SeldeNiaUtils.downloadFile(localFile, uri);
        }
    }

    @Override
    public void onFinish2(Object[] objects) {
        dismissLoadingDialog();
        String localFile = savePath;
        // The toast and media scan happen whether the file was just fetched or was already
        // present.
        SeldeNiaUtils.showCenteredToast(this, getString(R.string.seldenia_done_download, SeldeNiaSdk.getInstance().getAppName() + "/picture"));
        SeldeNiaUtils.scanMediaFile(localFile, this);
    }

}
