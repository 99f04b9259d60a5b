/*
 * Uploads an avatar in two HTTP steps. First a multipart POST sends the image and crop box to a
 * temporary upload endpoint, then a GET moves the uploaded photo to the user's avatar.
 * uploadAvatar chains the two and returns the first photo URL, or null if any step fails.
 */
package com.zalbetia.util2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUploader {

	/**
	 * Returns null when either request fails, when "r" is not 1, or when "photos" is empty.
	 */
	public static String uploadAvatar(int userId, String avatarPath, int width, int height, int x, int y) {
		String uploadPhotoResult = buildUploadPhotoUrl(avatarPath, width, height, x, y);
		if (uploadPhotoResult != null) {
			String moveAvartaResult = buildMoveAvatarUrl(uploadPhotoResult, userId);
			
			if (moveAvartaResult != null) {
				try {
					JSONObject json = new JSONObject(moveAvartaResult);
					int r = json.getInt("r");
					if (r == 1) {
						JSONArray photos = json.getJSONArray("photos");
						if (photos.length() > 0) {
							return (((JSONObject)photos.get(0)).getString("url"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the move URL from the upload reply's ids, hash and time, then returns the body of a
	 * GET to it, or null.
	 */
	public static String buildMoveAvatarUrl(String uploadPhotoResult,int userId) {
		if (uploadPhotoResult != null) {
			try {
				JSONObject json = new JSONObject(uploadPhotoResult);
				String ids = json.getString("ids");
				String hash = json.getString("hash");
				int time = json.getInt("time");
				// The key is the MD5 hex of the user id, the fixed words and the reply's time,
				// joined by underscores in that order.
				String url = com.seldenia.util.ApiUrls.serverUrl("http://media.example/api/public_html/uploadphototmp/moveavatar?")
						+ "ids=" + ids
						+ "&hash=" + hash
						+ "&time=" + time
						+ "&userId=" + userId
						+ "&key=" + CommonUtil.md5(userId + "_" + "publicKey" + "_" + "postPhoto" + "_" + time);
				
				return HttpUtil.httpGet(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Also sends the POST: the file goes in as an ("avatar", path) entry and the crop box as
	 * string form fields.
	 */
	public static String buildUploadPhotoUrl(String avatarPath, int width, int height, int x, int y) {
		List<Map.Entry<String, String>> paramsFile = new ArrayList<Map.Entry<String, String>>();
		AbstractMap.Entry<java.lang.String, java.lang.String> entry = new AbstractMap.SimpleEntry("avatar",avatarPath);
		paramsFile.add(entry);
		Map<String, String> paramsPost = new HashMap<String, String>();
		paramsPost.put("width", width + "");
		paramsPost.put("height", height + "");
		paramsPost.put("x", x + "");
		paramsPost.put("y", y + "");
		return HttpUtil.httpPostMultipart(com.seldenia.util.ApiUrls.serverUrl("http://media.example/api/public_html/uploadphototmp/"), paramsFile, paramsPost);
	}
	
}
