/*
 * Displays an outgoing photo row. The constructor inflates the layout chosen by
 * ServerConfig.TYPE_AUTO, finds the child views and starts with a square thumbnail box. bind sizes
 * the thumbnail from the stored dimensions and shows the sender name and broadcast marker in
 * layout 1. It polls UnreadCountCache for a progress value keyed by chatType, picks the status
 * icon from duration and loads the image through AppController. The polling Timer posts its UI
 * work through a Handler, and each bind cancels the holder's earlier timer, so a holder has at
 * most one active poller. Tapping the content opens ViewPagerPhotoActivity, and tapping the
 * progress ring cancels the registered upload and broadcasts a local deletion.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.activity.ViewPagerPhotoActivity;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.UnreadCountCache;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.seldenia.util.AppController;
import com.seldenia.util.AppState;
import com.seldenia.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public final class SendPhotoHolder extends MessageRow {
    private TextView timeText, nameText;
    ProgressBar progressBar;
    ImageView imageView;
    private ImageView statusImage;
    private View resendButton;
    private ImageView broadcastImage;
    Context context;

    /**
     * The ring shows upload progress read from UnreadCountCache while an entry for the message
     * exists.
     */
    DonutProgress uploadProgress;
    View uploadLayout;
    /**
     * bind replaces this when it starts polling and cancels it when no progress entry exists. The
     * task cancels it once progress reaches 100.
     */
    Timer timer;
    /**
     * Timer tasks run on the Timer's own thread, so view changes are posted through this handler
     * instead.
     */
    Handler handler;

    @SuppressLint("InflateParams")
    public SendPhotoHolder(Context context, LayoutInflater mInflater) {
        this.context = context;

        // 0 selects the SeldeNia layouts, 1 the Emma ones
        if (ServerConfig.TYPE_AUTO == 0) {
            rowView = mInflater.inflate(R.layout.seldenia_row_photo_send, null);
        }

        if (ServerConfig.TYPE_AUTO == 1) {
            rowView = mInflater.inflate(R.layout.emma_row_photo_send, null);
            broadcastImage = (ImageView) rowView.findViewById(R.id.imv_broadcast);
        }

        timeText = (TextView) rowView.findViewById(R.id.tv_time);
        nameText = (TextView) rowView.findViewById(R.id.tv_name);
        progressBar = (ProgressBar) rowView.findViewById(R.id.pr_loading);
        imageView = (ImageView) rowView.findViewById(R.id.im_file);
        statusImage = (ImageView) rowView.findViewById(R.id.im_status_sent);
        resendButton = rowView.findViewById(R.id.btn_resend);
        uploadLayout = (View) rowView.findViewById(R.id.v_pr_upload);
        uploadProgress = (DonutProgress) rowView.findViewById(R.id.pr_upload);

        // The ring starts hidden, and bind shows it only while a progress value is present.
        uploadProgress.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);

        // The cast requires the image view to sit inside a RelativeLayout in both layouts.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

        // The default thumbnail box is a square of AppState.photoBoxSize pixels. bind keeps it
        // when no positive size is stored.
        params.width = AppState.photoBoxSize;
        params.height = AppState.photoBoxSize;
        imageView.setLayoutParams(params);

        rowView.setTag(this);
    }

    /**
     * Holds the URI requested by the latest bind. The loader callbacks compare against it, so a
     * late result for a message previously bound to this reused row does not touch the views.
     */
    String imageUrl;
    @Override
    public final void bind(final IMMessage message) {
        timeText.setText(message.title);

        // localFile and remoteUrl hold the image width and height as text. Non-numeric values
        // throw, and the cropped square is restored.
        try {
            // A null or non-numeric string makes Integer.valueOf throw NumberFormatException,
            // which goes to the catch below.
            int w = Integer.valueOf(message.localFile);
            int h = Integer.valueOf(message.remoteUrl);

            if (w > 0 && h > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                // The longer side gets AppState.photoBoxSize. With 300, 800x400 (ratio 2)
                // becomes 300x150 and 300x600 (ratio 0.5) becomes 150x300. A ratio of exactly 1
                // takes the else branch and stays square.
                float ratio = (float) w / h;

                int width, height;
                if (ratio > 1) {
                    width = AppState.photoBoxSize;
                    height = (int) (AppState.photoBoxSize / ratio);
                } else {
                    height = AppState.photoBoxSize;
                    width = (int) (AppState.photoBoxSize * ratio);
                }
                params.width = width;
                params.height = height;
                imageView.setLayoutParams(params);

                // FIT_XY fits the whole bitmap into the sized box instead of cropping it.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // A zero or negative dimension gets the same cropped square as the catch branch.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                params.width = AppState.photoBoxSize;
                params.height = AppState.photoBoxSize;
                imageView.setLayoutParams(params);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = AppState.photoBoxSize;
            params.height = AppState.photoBoxSize;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // broadcastImage is only found in layout 1, so these lookups stay inside this guard.
        if (ServerConfig.TYPE_AUTO == 1) {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
            if (contact != null) {
                nameText.setText(contact.getName());
            }
            // The sender of an outgoing row is always the current user, so the name and colour
            // come from AppState.myUserId.
            nameText.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));

            if (message.priorityLevel > 0) { // broadcast message
                broadcastImage.setVisibility(View.VISIBLE);
            } else {
                broadcastImage.setVisibility(View.GONE);
            }
        }

        // A stored count for this chatType key starts polling. Otherwise any timer is stopped and
        // the ring is hidden.
        if (UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
            TimerTask hourlyTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // The check is repeated on every tick because the entry can be gone
                            // between ticks; this task itself removes it at 100.
                            if (UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
                                uploadProgress.setVisibility(View.VISIBLE);
                                uploadLayout.setVisibility(View.VISIBLE);
                                int progress = UnreadCountCache.UnreadCountCacheHolder.getInstance().getCount(message.chatType);
                                new StringBuilder("Running progress: messageId=").append(message.chatType).append(" progress=").append(progress).append("%");
                                uploadProgress.setProgress(progress);
                                // A value of 40 shows the ring at 40 percent and keeps polling. At
                                // 100 the entry is removed, the timer stops and the ring is
                                // hidden.
                                if (progress == 100) {
                                    UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(message.chatType);
                                    if (timer != null) {
                                        timer.cancel();
                                        timer.purge();
                                    }
                                    uploadProgress.setVisibility(View.GONE);
                                    uploadLayout.setVisibility(View.GONE);
                                }
                            } else {
                                uploadProgress.setVisibility(View.GONE);
                                uploadLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            };

            // Stops a timer left from an earlier bind. That timer's task captured the previous
            // message and would keep updating this reused row.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            // poll the upload progress every 100 ms
            timer = new Timer();
            // The Handler is created on the thread running bind and posts back to that thread's
            // Looper.
            handler = new Handler();
            // The delay is 0, so the first tick runs at once.
            timer.schedule(hourlyTask, 0L, 100L);
        } else {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            uploadProgress.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }

        // Resets the resend button and status icon because a reused row may still show the
        // previous message's state. A duration value not listed in the switch keeps the previous
        // icon resource.
        resendButton.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        switch (message.duration) {
            case 3:
                statusImage.setImageResource(R.drawable.seldenia_message_delivered);
                break;
            case 2:
                // A duration of 2 with msgStatus 4 or 2 hides the icon, even though the sent image
                // is still assigned.
                if (message.msgStatus == 4 || message.msgStatus == 2) {
                    statusImage.setVisibility(View.GONE);
                }
                statusImage.setImageResource(R.drawable.seldenia_message_sent);
                break;
            case 1:
                statusImage.setImageResource(R.drawable.seldenia_message_sending);
                break;
            case -3:
                statusImage.setImageResource(R.drawable.seldenia_message_error);
                resendButton.setVisibility(View.VISIBLE);
                break;
            case -2:
                statusImage.setVisibility(View.GONE);
                break;
            case -1:
                statusImage.setImageResource(R.drawable.seldenia_message_block);
                break;
        }

        // The loading drawable doubles as the stub, the empty-URI image and the failure image, and
        // results are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showStubImage(R.drawable.seldenia_photo_loading)
                .showImageForEmptyUri(R.drawable.seldenia_photo_loading)
                .showImageOnFail(R.drawable.seldenia_photo_loading)
                .considerExifParams(true)
                .build();

        imageUrl = message.jumpUrl;

        final String localPhoto = message.thumbnail;
        if (localPhoto != null && localPhoto.length() > 10 && !localPhoto.equals(imageUrl)) {
            imageUrl = "file://" + localPhoto;
            Log.e("file path", imageUrl);
        }

        AppController.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (imageUri.equals(imageUrl)) {
                    progressBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the image view is shown again with the failure placeholder from
                // options.
                if (imageUri.equals(imageUrl)) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(imageUrl)) {
                    imageView.setImageBitmap(loadedImage);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (imageUri.equals(imageUrl)) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The listener is replaced on every bind, so it always refers to the message currently
        // bound.
        getContentView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (message != null) {
                    // Picks the other party: toId when the current user sent the message, fromId
                    // otherwise.
                    int userId = (message.fromId == AppState.myUserId) ? message.toId : message.fromId;
                    Intent photoViewIntent = new Intent(context, ViewPagerPhotoActivity.class);
                    photoViewIntent.putExtra("currentPhoto", message.chatType);
                    photoViewIntent.putExtra("message", message);
                    photoViewIntent.putExtra("userId", userId);

                    // msgStatus maps to the chatType extra as 1 to 1, 3 to 2, 2 to 3 and 4 to 4.
                    // Any other value adds no chatType extra.
                    if (message.msgStatus == 1) {
                        photoViewIntent.putExtra("chatType", 1);
                    } else if (message.msgStatus == 3) {
                        photoViewIntent.putExtra("chatType", 2);
                    } else if (message.msgStatus == 2) {
                        photoViewIntent.putExtra("chatType", 3);
                    } else if (message.msgStatus == 4) {
                        photoViewIntent.putExtra("chatType", 4);
                    }

                    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a
                    // context that is not an Activity.
                    photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(photoViewIntent);
                }
            }
        });

        uploadProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // If the lookup gives null or the task is not a FileUploadTask, the exception
                    // is caught and printed, and no deletion broadcast is sent.
                    FileUploadTask fileTask = (FileUploadTask) DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().getTask(message.chatType);
                    fileTask.cancel();
                    BroadcastSender.broadcastMessageDeletedLocally(message.chatType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final View getRowView() {
        // Returns the row inflated in the constructor.
        return rowView;
    }
}
