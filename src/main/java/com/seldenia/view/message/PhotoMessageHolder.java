/*
 * Builds and fills the chat row for a received photo. The constructor inflates one of two layouts
 * by ServerConfig.TYPE_AUTO and finds the views. bind sizes the image box from the message and
 * writes the time and a sender name looked up in ContactCache2. It then asks AppController to load
 * the picture, with callbacks that swap the progress bar and the image, and sets a click handler
 * that opens ViewPagerPhotoActivity. Each bind overwrites the box size, the click listener and
 * currentUrl, which the pending load callbacks read.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.activity.ViewPagerPhotoActivity;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.AppController;
import com.seldenia.util.AppState;
import com.seldenia.util.ColorPalette;

/**
 * Row for a received photo. The image box starts as a square of AppState.photoBoxSize pixels
 * and is reshaped on each bind from the width and height stored in the message.
 */
public final class PhotoMessageHolder extends MessageRow {
	private TextView timeView;
	private TextView nameView;
	ProgressBar progressBar;
	ImageView imageView;
	/**
	 * Set on each bind to the URL actually loaded. The load callbacks compare against it, so a
	 * load started for an earlier message on a reused row changes nothing.
	 */
	String currentUrl;
	Context context;
	private ImageView broadcastView;

	@SuppressLint("InflateParams")
	public PhotoMessageHolder(Context context, LayoutInflater inflater) {
		this.context=context;
		// 0 selects the SeldeNia layouts, 1 the Emma layouts
		if(ServerConfig.TYPE_AUTO==0){
			rowView = inflater.inflate(R.layout.seldenia_row_photo_to, null);
		}
		else if(ServerConfig.TYPE_AUTO==1){
			rowView = inflater.inflate(R.layout.emma_row_photo_to, null);
			broadcastView = (ImageView) rowView.findViewById(R.id.imv_broadcast);
		}
		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		progressBar = (ProgressBar) rowView.findViewById(R.id.pr_loading);
		imageView = (ImageView) rowView.findViewById(R.id.im_file);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		// This starting square is also what bind restores when the stored size is missing or not
		// positive.
		RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		viewParams.width = AppState.photoBoxSize;
		viewParams.height = AppState.photoBoxSize;
		imageView.setLayoutParams(viewParams);
		rowView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		timeView.setText(message.title);
		try {
			// Here localFile and remoteUrl hold the width and height as text. If either is null or
			// not a number, the square default size and CENTER_CROP are restored.
			int w = Integer.valueOf(message.localFile);
			int h = Integer.valueOf(message.remoteUrl);
			if (w > 0 && h > 0) {
				// fit the photo's aspect ratio into the square of the configured size
				RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				// With photoBoxSize 300, a photo of 800 by 600 gives ratio 1.33, so the box is 300
				// by 225; 600 by 800 gives ratio 0.75 and a 225 by 300 box. A square photo takes
				// the else branch and stays 300 by 300.
				float ratio = (float) w / h;
				if (ratio > 1) {
					int width = AppState.photoBoxSize;
					int height = (int) ((float) AppState.photoBoxSize / ratio);
					viewParams.width = width;
					viewParams.height = height;
				} else {
					int height = AppState.photoBoxSize;
					int width = (int) ((float) AppState.photoBoxSize * ratio);
					viewParams.width = width;
					viewParams.height = height;
				}
				imageView.setLayoutParams(viewParams);
				// FIT_XY does not distort the photo, because the box already has the photo's
				// proportions.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				viewParams.width = AppState.photoBoxSize;
				viewParams.height = AppState.photoBoxSize;
				imageView.setLayoutParams(viewParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} catch (Exception e) {
			RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			viewParams.width = AppState.photoBoxSize;
			viewParams.height = AppState.photoBoxSize;
			imageView.setLayoutParams(viewParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		if(ServerConfig.TYPE_AUTO==0){
			// For statuses 3 and 2 the contact id comes from message.width. For other statuses the
			// name view is cleared.
			nameView.setText("");
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				int id = message.width;
				AzContact azContact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
				if (azContact != null) {
					nameView.setText(azContact.getName());
				}		}
		}
		else	if(ServerConfig.TYPE_AUTO==1){

			// The Emma layout names every sender: the id is fromId, or message.width in statuses 3
			// and 2, and the name is coloured by that id when the contact is found.
			int id = message.fromId;
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				id = message.width;
			}
			AzContact azContact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
			if (azContact != null) {
				nameView.setText(azContact.getName());
				nameView.setTextColor(ColorPalette.instance.getColor(id));
			}
		}


		// The same loading drawable serves while loading, for an empty URI and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
				.showImageOnLoading(R.drawable.seldenia_photo_loading)
				.showImageForEmptyUri(R.drawable.seldenia_photo_loading).showImageOnFail(R.drawable.seldenia_photo_loading).resetViewBeforeLoading(true).build();
		// jumpUrl is the default; a stored thumbnail path longer than ten characters wins and is
		// loaded as a local file.
		currentUrl = message.jumpUrl;
		if (message.thumbnail != null && message.thumbnail.length() > 10 && !message.thumbnail.equals(currentUrl)) {
			currentUrl = "file://" + message.thumbnail;
		}
		// Each callback ignores URIs other than currentUrl. Failure and cancellation make the
		// image visible again just as completion does, so the row never stays hidden behind the
		// spinner.
		AppController.getInstance().loadImage(currentUrl, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (imageUri.equals(currentUrl)) {
					progressBar.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				if (imageUri.equals(currentUrl)) {
					progressBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (imageUri.equals(currentUrl)) {
					imageView.setImageBitmap(loadedImage);
					progressBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (imageUri.equals(currentUrl)) {
					progressBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		});
		// The listener is replaced on every bind and captures this bind's message.
		getContentView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message != null) {
					// The photo viewer gets the other party's id: toId when this user sent the
					// message, else fromId.
					int id = message.fromId == AppState.myUserId ? message.toId : message.fromId;
					Intent intent = new Intent(context, ViewPagerPhotoActivity.class);
					intent.putExtra("currentPhoto", message.chatType);
					intent.putExtra("message",message);
					intent.putExtra("userId", id);
					// the viewer uses its own chat type codes
					if (message.msgStatus == 1) {
						intent.putExtra("chatType", 1);
					} else if (message.msgStatus == 3) {
						intent.putExtra("chatType", 2);
					} else if (message.msgStatus == 2) {
						intent.putExtra("chatType", 3);
					} else if (message.msgStatus == 4) {
						intent.putExtra("chatType", 4);
					}
					// Needed because starting an activity from a Context that is not an Activity
					// requires the new task flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
