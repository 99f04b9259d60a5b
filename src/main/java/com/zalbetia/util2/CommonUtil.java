/*
 * Static helpers that read a whole file into memory, hash a string to lowercase hex MD5, and log
 * out of a Facebook session while removing a saved name preference.
 */
package com.zalbetia.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CommonUtil {
	
	private static Random random = new Random();
	
	public static byte[] readFileBytes(File fileImage) {
		byte[] imageBytes = null;
		int read = 0;
		int offset = 0;

		try {
			FileInputStream fis = new FileInputStream(fileImage);

			// The array is sized once from File.length(), and chunks of up to 4096 bytes are
			// copied in at the running offset.
			imageBytes = new byte[(int) fileImage.length()];

			byte[] buffer = new byte[4096];
			while ((read = fis.read(buffer)) != -1) {
				System.arraycopy(buffer, 0, imageBytes, offset, read);
				offset += read;
			}
			
			try {fis.close();} catch(Exception ex){}
		} catch (IOException ex) {
			ex.printStackTrace();
			// On a read failure the method returns null rather than a partial array.
			imageBytes=null;
		}

		return imageBytes;
	}
	
	public static String md5(String str) {
		String result = "";
		try {
			byte [] b=MessageDigest.getInstance("MD5").digest(str.getBytes());
			final StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
			    // Adding 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
			    // byte 0x0A becomes "10a" and then "0a".
			    hexString.append(Integer.toHexString(0x0100 + (b[i] & 0x00FF)).substring(1, 3));
			}
			
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the result is an empty string.
			result = "";
		}
		
		return result;
	}
	
	public static void logoutFacebook(Context context) {
		Session currentSession = Session.getActiveSession();
		if (currentSession != null) {
			if (!currentSession.isClosed()) {
				currentSession.closeAndClearTokenInformation();
			}
		} else {
			Session session = new Session(context);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
		SharedPreferences prefs = context.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("com.bchat.fb_name");
		e.commit();
	}	
	
}
