/*
 * Uploads a file for a message as a multipart POST, using the same parts, hash and
 * UnreadCountCache progress as FileUploadTask. It then stores the returned URL as the message's
 * thumbnail reference. The URL is put in the cached message's notes and in the file_thumb_video
 * column of its stored row, and then listeners are notified. If the message is no longer cached,
 * the URL is kept through putMessageText instead. Unlike FileUploadTask, onPostExecute shows no
 * toast and cancels nothing when the upload fails.
 */
package com.seldenia.cache;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.seldenia.broadcast.BroadcastSender;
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

public final class ThumbUploadTask extends AsyncTask {
	HttpClient httpClient;
	HttpPost httpPost;
	int messageId;
	String thumbPath;
	int messageType;

	int resultCode;
	MediaItem uploadInfo;
	String filePath;

	long contentLength = 0;
	boolean cancelled = false;

	public ThumbUploadTask(int messageId, String thumbPath, int messageType,
			MediaItem uploadInfo, String filePath) {
		this.messageId = messageId;
		this.thumbPath = thumbPath;
		this.messageType = messageType;
		this.uploadInfo = uploadInfo;
		this.filePath = filePath;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Starts this message's progress entry at 0 before the background upload begins.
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

		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(ApiUrls.uploadMessageFileUrl);

		try {
			ProgressMultipartEntity entity = new ProgressMultipartEntity(
					new ProgressListener() {

						@Override
						public void onProgress(long progress) {
							// Truncated percent of bytes written. For example, 1000 of 4000 bytes
							// gives 1000/4000*100 = 25.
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
			StringBody msgIdStringBody = new StringBody("" + messageId,
					ContentType.TEXT_PLAIN);
			entity.addPart("msgId", msgIdStringBody);
			// hash
			String sz = messageId + "<UPLOAD_HASH_SALT>"
					+ AppState.myUserId;
			String hash = SeldeNiaUtils.md5(sz);
			StringBody hashStringBody = new StringBody(hash,
					ContentType.TEXT_PLAIN);
			entity.addPart("hash", hashStringBody);
			
			httpPost.setEntity(entity);

			// Measured after every part is added and before execute(), so the progress divisor
			// covers the whole body.
			this.contentLength = entity.getContentLength();

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity r_entity = response.getEntity();

			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 reply becomes text that fails the JSON parse below, so resultCode ends as
			// -3.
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
				// Otherwise data stays null, and -1003 is mapped to resultCode -1.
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
		Log.e("UploadFileThumbToServer", "url: " + url);

		// When the message is still cached, its notes take the URL returned by upload(). Otherwise
		// the URL goes to putMessageText.
		if (MessageCache.MessageCacheHolder.getInstance().hasMessage(messageId)) {
			IMMessage params = MessageCache.MessageCacheHolder.getInstance().getMessage(
					messageId);

			int type = 0;
			if (params.msgType == 3)
				type = 1;
			else if (params.msgType == 7)
				type = 2;
			else if (params.msgType == 14)
				type = 8;

			// Only msgStatus 1, 2 and 3 set notes. Any other status leaves the cached message
			// unchanged.
			if (params.msgStatus == 3) {
				params.notes = url;
			} else if (params.msgStatus == 1) {
				params.notes = url;
			} else if (params.msgStatus == 2) {
				params.notes = url;
			}

			IMMessage newParams = AppState.dbHelper.findMessageByMsgId(params.chatType);
			// The row, found by chatType, is updated only when a URL came back. A failed upload
			// therefore leaves the stored row unchanged and sends no broadcast.
			if (newParams != null && url != null) {
				newParams.notes = url;
				MessageDatabase db = AppState.dbHelper;
				ContentValues values = new ContentValues();
				values.put("file_thumb_video", newParams.notes);
				db.writableDb.update("messages", values, "id = ?",
						new String[] { String.valueOf(newParams.msgId) });

				BroadcastSender.broadcastNewFileAdded(newParams);
			}
		} else
			MessageCache.MessageCacheHolder.getInstance().putMessageText(messageId, url);

		super.onPostExecute(url);
	}
}
