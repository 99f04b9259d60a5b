/*
 * Supplies the pages of a full-screen photo pager, one per IMMessage, each showing the image at
 * the message's jumpUrl in a zoomable view. instantiateItem inflates a page, starts the image
 * load, wires the download button to the PhotoListener, hands the photo view to onPhotoReady and
 * adds the page to the pager; destroyItem removes it again. The view fields and the
 * downloadEnabled flag are shared by all pages, and each instantiateItem overwrites the fields.
 */
package com.seldenia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

public final class PhotoPagerAdapter extends PagerAdapter {

    private ArrayList<IMMessage> messages;
    private PhotoListener listener;
    private Context ctx;
    private LayoutInflater inflater;

    private ImageViewTouch photoView;
    private ProgressBar progressBar;

    private View headerView;
    private FrameLayout downloadButton;
    private FrameLayout homeButton;

    public PhotoPagerAdapter(Context ctx, ArrayList<IMMessage> messages, PhotoListener listener) {
        this.messages = messages;
        this.ctx = ctx;
        this.listener = listener;

        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return messages.size();
    }

    @Override
    public final boolean isViewFromObject(View v, Object o) {
        // The page object returned by instantiateItem is the inflated root view itself, so both
        // this cast and the one in destroyItem need the root of seldenia_view_photo to be a
        // FrameLayout.
        return v == ((FrameLayout) o);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final View convertView = inflater.inflate(R.layout.seldenia_view_photo, container, false);

        photoView = (ImageViewTouch) convertView.findViewById(R.id.im_photo);
        photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        progressBar = (ProgressBar) convertView.findViewById(R.id.pr_loading);

        headerView = convertView.findViewById(R.id.v_header);
        // A zero-alpha color, so the header overlays the photo without covering it.
        headerView.setBackgroundColor(Color.parseColor("#00000000"));

        downloadButton = (FrameLayout) convertView.findViewById(R.id.btn_download);
        homeButton = (FrameLayout) convertView.findViewById(R.id.btn_home);
        homeButton.setVisibility(View.GONE);

        final IMMessage message = messages.get(position);
        ImageLoader.getInstance().displayImage(message.jumpUrl, photoView, new ImageLoadingListener() {

            @Override
            public final void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
            }

            // A failed load turns off downloads for the whole adapter and closes the hosting
            // screen, which requires ctx to be an Activity.
            @Override
            public final void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                downloadEnabled = false;

                progressBar.setVisibility(View.GONE);
                ((Activity) ctx).finish();
            }

            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onLoadingStarted(String arg0, View arg1) {
                progressBar.setVisibility(View.GONE);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // One flag serves every page, so after any page's load fails, taps on any page's
                // download button do nothing.
                if (downloadEnabled) {
                    listener.onDownloadRequested(message.jumpUrl);
                }
            }
        });

        photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public final void onSingleTapConfirmed() {
            }
        });

        // Called once per instantiated page, before the page is added to the pager.
        listener.onPhotoReady(photoView);

        ViewPager viewPager = (ViewPager) container;
        // The pager needs the page added here and the same view returned, since isViewFromObject
        // matches them by identity.
        viewPager.addView(convertView);

        return convertView;
    }

    /**
     * Starts true and is set false only by a failed image load.
     */
    private boolean downloadEnabled = true;

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        FrameLayout view = (FrameLayout) object;
        vp.removeView(view);
    }

    public interface PhotoListener {
        void onPhotoReady(ImageViewTouch photoView);

        void onDownloadRequested(String url);
    }
}
