/*
 * Builds and fills the chat row for a received sticker. The constructor inflates the layout picked
 * by ServerConfig.TYPE_AUTO and sizes the sticker box from the screen width. bind writes the time
 * and the sender name, then turns the message's pack id and sticker name into an image URI. It
 * hands that URI to AppController, whose callbacks toggle the progress bar and set the bitmap. The
 * name-to-URI steps match StickerSendHolder and share its stickerFileName.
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

public final class StickerReceiveHolder extends MessageRow {
	private TextView timeView;
	ProgressBar progressBar;
	ImageView fileImageView;
	/**
	 * RGB_565 stores two bytes per pixel instead of four and has no alpha; these options are built
	 * once per holder and reused by every bind.
	 */
	private DisplayImageOptions imageOptions= new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
	.build();
	private TextView nameView;
	private View fileView;
	private ImageView broadcastView;

	@SuppressLint("InflateParams")
	public StickerReceiveHolder(LayoutInflater inflater) {
		if(ServerConfig.TYPE_AUTO==0){
			rowView = inflater.inflate(R.layout.seldenia_row_sticker_to, null);
		}
		else if(ServerConfig.TYPE_AUTO==1){
			rowView = inflater.inflate(R.layout.emma_row_sticker_to, null);
		}
		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		progressBar = (ProgressBar) rowView.findViewById(R.id.pr_loading);
		fileImageView = (ImageView) rowView.findViewById(R.id.im_file);
		broadcastView = (ImageView) rowView.findViewById(R.id.imv_broadcast);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		fileView = (View) rowView.findViewById(R.id.v_file);
		// On a 720 pixel wide screen the box is 360 wide and 240 high.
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
		timeView.setText(message.title);
		// SeldeNia clears the name and fills it only in statuses 3 and 2, from message.width. Emma
		// looks up fromId, or message.width in those statuses, and colours the name by that id
		// when the contact is found.
		if(ServerConfig.TYPE_AUTO==0){

			nameView.setText("");
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				int id = message.width;
				AzContact azContact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
				if (azContact != null) {
					String displayName = azContact.getName();
					nameView.setText(displayName);
				}

			}
		}
		else if(ServerConfig.TYPE_AUTO==1){
			int id = message.fromId;
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				id = message.width;
			}
			AzContact azContact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
			if (azContact != null) {
				String displayName = azContact.getName();
				nameView.setText(displayName);
				nameView.setTextColor(ColorPalette.instance.getColor(id));
			}
		}
		// extraType holds the sticker pack id that picks the image source.
		int id=message.extraType;
		// short sticker names are padded to the three-digit file name, as the send row does
		String fileName=StickerSendHolder.stickerFileName(message.tag);
		String uri=null;
		// pack 1 is bundled as drawables, other packs come from the local folder or the sticker server
		if(id==1){
			// For a name such as 007.png, the digits before the dot give 7, so index 6 is used; a
			// name that is not a number leaves temp at 1.
			String s=fileName.substring(0, fileName.indexOf('.'));
			int temp=1;
			try{
				temp=Integer.valueOf(s);
				temp-=1;
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Indexes past the bundled array fall back to its last drawable.
			if(temp<ApiUrls.Stickers.STICKER_RES_IDS.length){
				uri="drawable://"+ApiUrls.Stickers.STICKER_RES_IDS[temp];
			}else{
				uri="drawable://"+ApiUrls.Stickers.STICKER_RES_IDS[ApiUrls.Stickers.STICKER_RES_IDS.length-1];
			}
		}else{
			// The local copy sits under the folder named by AppState.authToken, then the pack id,
			// then the file name. If that file is missing, the same pack and file are fetched from
			// ApiUrls.stickerUrl.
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
				// These callbacks do not check which URI finished. They show the spinner on start,
				// hide it on every end, and set the bitmap only on success.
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
}
