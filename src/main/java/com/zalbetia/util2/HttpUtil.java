/*
 * Blocking HTTP calls that return the response body as a String, or null. httpGet uses a fresh
 * client for each call and always shuts it down afterwards, while the multipart POST hands
 * encoding and sending to MultipartPoster.
 */
package com.zalbetia.util2;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	public static String httpGet(String url) {
		String result = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			get.setHeader("Connection","close");
			HttpResponse response = client.execute(get);
			// Any status other than 200 gives null, and so does any exception.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					byte[] bresult = EntityUtils.toByteArray(entity);
					// The bytes are decoded with the platform default charset.
					result = new String(bresult);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{client.getConnectionManager().shutdown();}catch(Exception ex){}
		}

		return result;
	}
	
	public static String httpPostMultipart(String url,List<Map.Entry<String, String>> paramsFile, Map<String, String> paramsPost) {
		MultipartPoster poster = new MultipartPoster(url);
		byte[] content = poster.send(poster.encode(paramsFile, paramsPost));
		return content != null ? new String(content) : null;
	}

}
