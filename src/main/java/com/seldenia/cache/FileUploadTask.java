/*
 * Uploads one message's file as a multipart POST on a background thread, then delivers the
 * returned URL on the UI thread. Progress is kept in UnreadCountCache under the message id from
 * onPreExecute, and that entry is removed when the upload fails or is cancelled. upload() reports
 * to onPostExecute in two ways: its return value (the URL, or null on failure) and resultCode,
 * which picks the error toast. On success, the URL goes out through AppState.callManager according
 * to the message's msgStatus, and it is written to the stored message row.
 */
package com.seldenia.cache;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ProgressMultipartEntity;
import com.seldenia.util.ProgressMultipartEntity.ProgressListener;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends AsyncTask {
	HttpClient httpClient;
	HttpPost httpPost;
	int messageId;
	String filePath;
	int thumbFlag;
	
	int resultCode;
	MediaItem uploadInfo;

	long contentLength = 0;
	/**
	 * Volatile so that a cancel() made from another thread is seen both by upload() on the
	 * background thread and by onPostExecute.
	 */
	volatile boolean cancelled = false;

	public FileUploadTask(int messageId, String filePath, int thumbFlag, MediaItem info) {
		this.messageId = messageId;
		this.filePath = filePath;
		this.thumbFlag = thumbFlag;
		this.uploadInfo = info;
	}

	/**
	 * Aborting the post makes a running execute() throw, so upload() ends in its generic catch.
	 * Setting the flag first makes onPostExecute take its silent failure path.
	 */
	public void cancel() {
		this.cancelled = true;

		if (httpPost != null) {
			httpPost.abort();
			httpPost = null;
		}

		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}

		httpClient = null;

		UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(messageId);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Seeds the progress entry at 0 on the UI thread, so it exists before the first progress
		// callback.
		UnreadCountCache.UnreadCountCacheHolder.getInstance().putCount(messageId, 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Object doInBackground(Object[] params) {
		return upload();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
	}

	@SuppressWarnings("deprecation")
	private String upload() {
		String responseString = null;
		// cancelled before the background work started: upload nothing
		if (this.cancelled)
			return null;

		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(ApiUrls.uploadMessageFileUrl);

		try {
			ProgressMultipartEntity entity = new ProgressMultipartEntity(
					new ProgressListener() {

						@Override
						public void onProgress(long progress) {
							// Percent of the body sent. With contentLength 2048 and 512 bytes
							// written, 512/2048*100 gives 25. The result is truncated, so 2047 of
							// 2048 still reports 99.
							int r = (int) ((((float) progress / (float) contentLength) * 100f));
							UnreadCountCache.UnreadCountCacheHolder.getInstance().putCount(
									messageId, r);
						}
					});
			File file = new File(filePath);

			ContentBody fileBody = new FileBody(file);
			entity.addPart("fileToUpload", fileBody);
			// uid
			StringBody uidStringBody = new StringBody("" + AppState.myUserId,
					ContentType.TEXT_PLAIN);
			entity.addPart("uid", uidStringBody);
			// msgId
			StringBody msgIdStringBody = new StringBody("" + messageId, ContentType.TEXT_PLAIN);
			entity.addPart("msgId", msgIdStringBody);
			// hash
			String sz = messageId + "<UPLOAD_HASH_SALT>" + AppState.myUserId;
			String hash = SeldeNiaUtils.md5(sz);
			StringBody hashStringBody = new StringBody(hash, ContentType.TEXT_PLAIN);
			entity.addPart("hash", hashStringBody);

			httpPost.setEntity(entity);

			// Read after all four parts are added, so the divisor covers the whole body. It is set
			// before execute() so it is in place while the body is written.
			this.contentLength = entity.getContentLength();

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity r_entity = response.getEntity();

			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 reply becomes plain text that is not JSON. The parse below then fails, and
			// unless the task was cancelled, resultCode ends as -3.
			if (statusCode == 200) {
				// Server response
				responseString = EntityUtils.toString(r_entity);
			} else {
				responseString = "Error occurred! Http Status Code: "
						+ statusCode;
			}

		} catch (Resources.NotFoundException e) {
			responseString = e.toString();
			this.resultCode = -2;
		} catch (Exception e) {
			e.printStackTrace();
			this.resultCode = -3;
			responseString = null;
		}

		Log.e("UploadFileToServer", "Response: " + responseString);

		String data = null;

		if (responseString != null) {
			try {
				JSONObject obj = new JSONObject(responseString);
				int rc = obj.getInt("status");
				// A positive status means success, and data is the URL handed to onPostExecute.
				// Zero or negative is an error, and -1003 is singled out so the user sees the
				// file-too-large toast.
				if (rc > 0) {
					data = obj.getString("data");
				} else {
					this.resultCode = -3;
					if (obj.getInt("status") == -1003)
						this.resultCode = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (!this.cancelled)
					this.resultCode = -3;
			}
		}

		return data;
	}

	@Override
	protected void onPostExecute(Object o) {
		String url = (String) o;
		Log.e("UploadFileToServer", "url: " + url);

		// A null URL means failure. It and a cancel (even one whose upload went through) both
		// remove the progress entry and cancel the outgoing packet with thumbFlag.
		if (url == null || this.cancelled) {
			UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(messageId);

			ChatPacketSender.cancelMessage(messageId, thumbFlag);

			// a cancelled upload shows no toast; neither one sends or stores the message below
			if (!this.cancelled) {
				// A resultCode of 0 shows no toast.
				if (this.resultCode == -1) {
					SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_file_too_large));
				} else if (this.resultCode == -2) {
					SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_file_not_found));
				} else if (this.resultCode == -3) {
					SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_upload_error));
				}
			}
			return;
		}

		// If the message has left MessageCache during the upload, the URL is only stored through
		// putMessageText. Nothing is sent or written to the database in that case.
		if (MessageCache.MessageCacheHolder.getInstance().hasMessage(messageId)) {
			IMMessage params = MessageCache.MessageCacheHolder.getInstance().getMessage(messageId);
			
			int type;
			// Maps 3 to 1, 7 to 2, 14 to 8 and a video (22) to 9, which carries its thumbnailUrl;
			// any other type is sent as 1.
			if (params.msgType == 3)
				type = 1;
			else if (params.msgType == 7)
				type = 2;
			else if (params.msgType == 14)
				type = 8;
			else if (params.msgType == 22)
				type = 9;
			else
				type = 1;

			// msgStatus picks the route. 3 sends to the group toId with the group's name. 1 sends
			// a direct file message. 2 sets jumpUrl and sends into the open room, or sends nothing
			// if no room is open. 4 sends a broadcast with the contact's name. Any other value
			// sends nothing, but the row is still updated below.
			if (params.msgStatus == 3) {
				ContactGroup gp = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(params.toId);
				AppState.callManager.sendGroupFile(params, uploadInfo.title, uploadInfo.position, url, type, gp.getName());
			} else if (params.msgStatus == 1) {
				AppState.callManager.sendFileMessage(params, uploadInfo.title, uploadInfo.position, url, type);
			} else if (params.msgStatus == 2) {
				params.jumpUrl = url;
				if(ChatState.ChatStateHolder.getInstance().room != null)
					AppState.callManager.sendRoomMessage(params, ChatState.ChatStateHolder.getInstance().room.id);
			} else if (params.msgStatus == 4) {
				ContactGroup u = ContactInfoCache.ContactInfoCacheHolder.getInstance().getUserInfo(params.toId);
				AppState.callManager.sendBroadcastFile(params, uploadInfo.title, uploadInfo.position, url, type, u.getName());
			}

			// The stored row is found by the message's chatType value. Its file_url column is set
			// by row id before listeners are told that a file was added.
			IMMessage newParams = AppState.dbHelper.findMessageByMsgId(params.chatType);
			if (newParams != null) {
				newParams.jumpUrl = url;
				MessageDatabase db = AppState.dbHelper;
				ContentValues values = new ContentValues();
				values.put("file_url", newParams.jumpUrl);
				db.writableDb.update("messages", values, "id = ?",
						new String[] { String.valueOf(newParams.msgId) });

				BroadcastSender.broadcastNewFileAdded(newParams);
			}
		} else
			MessageCache.MessageCacheHolder.getInstance().putMessageText(messageId, url);

		super.onPostExecute(url);
	}
}
