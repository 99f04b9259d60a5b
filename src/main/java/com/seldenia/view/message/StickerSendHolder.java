/*
 * Builds and fills the chat row for a sticker this user sent. The constructor inflates the layout
 * picked by ServerConfig.TYPE_AUTO and sizes the sticker box from the screen width. bind shows the
 * time, the Emma-only sender name and broadcast mark, and a status icon and resend button chosen
 * from the message's duration code. It then resolves the sticker image URI and loads it through
 * AppController. stickerFileName pads short sticker names and is also used by
 * StickerReceiveHolder.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppController;
import com.seldenia.util.AppState;
import com.seldenia.util.ColorPalette;

import java.io.File;

public final class StickerSendHolder extends MessageRow {
	private TextView timeView;
	private TextView nameView;
	ProgressBar progressBar;
	ImageView fileImageView;
	private ImageView statusView;
	private DisplayImageOptions imageOptions= new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
	.build();
	private View resendButton;
	private View fileView;
	private ImageView broadcastView;

	@SuppressLint("InflateParams")
	public StickerSendHolder(LayoutInflater inflater) {
		if(ServerConfig.TYPE_AUTO==0){
			rowView = inflater.inflate(R.layout.seldenia_row_sticker_send, null);
		}
		else if(ServerConfig.TYPE_AUTO==1){
			rowView = inflater.inflate(R.layout.emma_row_sticker_send, null);
			// broadcastView is found only in the Emma layout, and bind touches it only under the
			// same TYPE_AUTO value.
			broadcastView = (ImageView) rowView.findViewById(R.id.imv_broadcast);
		}
		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		progressBar = (ProgressBar) rowView.findViewById(R.id.pr_loading);
		fileImageView = (ImageView) rowView.findViewById(R.id.im_file);
		statusView = (ImageView) rowView.findViewById(R.id.im_status_sent);
		resendButton=(View)rowView.findViewById(R.id.btn_resend);
		fileView = (View) rowView.findViewById(R.id.v_file);
		// A screen width of 1080 gives a 540×360 box. The cast must match the parent type in each
		// layout: RelativeLayout for SeldeNia, LinearLayout for Emma.
		if(ServerConfig.TYPE_AUTO==0){
			RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) fileView.getLayoutParams();
			viewParams.height = AppState.screenSize.x/3;
			viewParams.width = AppState.screenSize.x/2;
			fileView.setLayoutParams(viewParams);
		}
		else if(ServerConfig.TYPE_AUTO==1){
			LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) fileView.getLayoutParams();
			viewParams.height = AppState.screenSize.x/3;
			viewParams.width = AppState.screenSize.x/2;
			fileView.setLayoutParams(viewParams);
		}
		rowView.setTag(this);
	}

	@Override
	public void bind(IMMessage message) {
		if(ServerConfig.TYPE_AUTO==1){
				// The sender here is always this user, so the name and its colour come from
				// AppState.myUserId.
				AzContact azContact =ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
				if (azContact != null) {
					nameView.setText(azContact.getName());
				}
				nameView.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));
				// A positive priorityLevel shows the broadcast mark.
				if (message.priorityLevel > 0) {
					broadcastView.setVisibility(View.VISIBLE);
				}
				else {
					broadcastView.setVisibility(View.GONE);
				}
		}
		timeView.setText(message.title);
		// Hidden first so a reused row never keeps the resend button from a failed message; only
		// case -3 shows it again.
		resendButton.setVisibility(View.GONE);
		// duration carries the send state here: -3 error with resend, -2 no icon, -1 blocked, 1
		// sending, 2 sent, 3 delivered. Any other value leaves the status icon as the last bind
		// set it.
		switch (message.duration) {
		case -3:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.seldenia_message_error);
			resendButton.setVisibility(View.VISIBLE);
			break;
		case -2:
			statusView.setVisibility(View.GONE);
			break;
		case -1:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.seldenia_message_block);
			break;
		case 1:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.seldenia_message_sending);
			break;
		case 2:
			statusView.setVisibility(View.VISIBLE);
			// In statuses 4 and 2 the sent icon is still set but kept hidden.
			if(message.msgStatus==4||message.msgStatus==2){
				statusView.setVisibility(View.GONE);
			}
			statusView.setImageResource(R.drawable.seldenia_message_sent);
			break;
		case 3:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.seldenia_message_delivered);
			break;
		default:
			break;
		}
		// extraType is the sticker pack id. In pack 1, the name 012.png maps to index 11 of the
		// bundled drawables; temp stays at 1 when the name is not a number, and indexes past the
		// end use the last drawable.
		int id = message.extraType;
		String fileName=stickerFileName(message.tag);
		String uri = null;
		
		// pack 1 is bundled as drawables, other packs come from the local folder or the sticker server
		if(id==1){
			String s=fileName.substring(0, fileName.indexOf('.'));
			int temp=1;
			try{
				temp=Integer.valueOf(s);
				temp-=1;
			}
			catch (NumberFormatException e) {
			e.printStackTrace();
			}
			if(temp<ApiUrls.Stickers.STICKER_RES_IDS.length){
				uri="drawable://"+ApiUrls.Stickers.STICKER_RES_IDS[temp];
			}else{
				uri="drawable://"+ApiUrls.Stickers.STICKER_RES_IDS[ApiUrls.Stickers.STICKER_RES_IDS.length-1];
			}
		}else{
			// A sticker already saved under the AppState.authToken folder is read as a file;
			// otherwise the same pack and file name are requested from ApiUrls.stickerUrl.
			File file=new File(AppState.authToken+"/"+id+"/"+fileName);
			if(file.exists()){
				uri="file://"+AppState.authToken+"/"+id+"/"+fileName;
			}else{
				uri=ApiUrls.stickerUrl+id+"/"+fileName;
			}
		}
		AppController.getInstance().loadImage(uri, imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				// The progress bar shows on start and hides on every outcome; only a completed
				// load replaces the bitmap.
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				progressBar.setVisibility(View.GONE);
				fileImageView.setImageBitmap(arg2);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public View getRowView() {
		return rowView;
	}

	/** Short sticker names are padded to the three-digit file name; the receive row shares it. */
	static String stickerFileName(String fileName) {
		// For example, 5 becomes 005.png and 12 becomes 012.png. A name of three or more
		// characters is returned as given, so callers that cut at the dot need it to carry its
		// extension already.
		if (fileName.length() == 1) {
			fileName = "00" + fileName + ".png";
		} else if (fileName.length() == 2) {
			fileName = "0" + fileName + ".png";
		}
		return fileName;
	}
}
