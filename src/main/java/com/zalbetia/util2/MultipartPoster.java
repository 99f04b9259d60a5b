package com.zalbetia.util2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Posts a multipart/form-data body to one url (HttpUtil.httpPostMultipart): encode builds the body
 * from the files (field name, file path) and the text fields, send posts it and returns the reply.
 */
public class MultipartPoster {
	private static final String LINE_END = "\r\n";
	private String url;
	private String boundary;

	public MultipartPoster(String url) {
		this.url = url;
		this.boundary = "----MultipartPoster" + System.currentTimeMillis();
	}

	/**
	 * Either map may be null. A file that can't be read is left out.
	 */
	public byte[] encode(List<Map.Entry<String, String>> files, Map<String, String> params) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					body.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
					body.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END).getBytes("UTF-8"));
					body.write((param.getValue() + LINE_END).getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, String> file : files) {
					File f = new File(file.getValue());
					byte[] data;
					try {
						data = readFile(f);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					body.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
					body.write(("Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + f.getName() + "\"" + LINE_END).getBytes("UTF-8"));
					body.write(("Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
					body.write(data);
					body.write(LINE_END.getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return body.toByteArray();
	}

	/**
	 * Returns the reply body, or null when the post fails or the reply is not 200.
	 */
	public byte[] send(byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
