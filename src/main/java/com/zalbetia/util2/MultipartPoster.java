/*
 * Builds a multipart/form-data body with Apache HttpClient's MultipartEntityBuilder and posts it
 * to the url fixed at construction. encode and send share no state, so the caller passes encode's
 * entity to send. Each send makes its own client and shuts it down afterwards, so no connection is
 * kept between posts.
 */
package com.zalbetia.util2;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a multipart/form-data body to one url (HttpUtil.httpPostMultipart): encode builds the body
 * from the files (field name, file path) and the text fields, send posts it and returns the reply.
 */
public class MultipartPoster {
	private String url;

	public MultipartPoster(String url) {
		this.url = url;
	}

	/**
	 * Either argument may be null.
	 */
	public HttpEntity encode(List<Map.Entry<String, String>> files, Map<String, String> params) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Text fields go first, each typed text/plain with UTF-8 so that non-ASCII values
				// keep their bytes.
				builder.addTextBody(param.getKey(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, String> file : files) {
				builder.addBinaryBody(file.getKey(), new File(file.getValue()));
			}
		}
		return builder.build();
	}

	/**
	 * Returns the reply body, or null when the post fails (also when a file can't be read) or the
	 * reply is not 200.
	 */
	public byte[] send(HttpEntity body) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			// Asks the server to close the connection after the reply, which fits the client being
			// shut down in finally.
			post.setHeader("Connection", "close");
			post.setEntity(body);
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, also after the early null return; errors from the shutdown are
			// swallowed so they can't replace the result.
			try{client.getConnectionManager().shutdown();}catch(Exception ex){}
		}
	}
}
