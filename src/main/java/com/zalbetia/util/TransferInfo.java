/*
 * Carries one transfer's fixed settings, given to the constructor, plus the remote path, output
 * stream, bytes done and finished flag that other code sets as the transfer runs.
 */
package com.zalbetia.util;

import java.io.OutputStream;

public class TransferInfo {
	private String host;
	private String remotePath;
	private int threshold;
	private String token;
	private int chunkSize;
	private int maxRetries;
	private OutputStream outputStream;
	private long progress = 0;
	private long bytesDone;
	private boolean finished;

	public TransferInfo(String host, int threshold, String token, int chunkSize,
			int maxRetries) {
		this.host = host;
		this.threshold = threshold;
		this.token = token;
		this.chunkSize = chunkSize;
		this.maxRetries = maxRetries;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public String getToken() {
		return token;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Accumulates increments and reports whether the running total has reached the threshold.
	 * Progress is never reset here, so with threshold 100, increments of 40, 40 and 40 return
	 * false, false, true, and every later call returns true.
	 */
	public boolean addProgress(long increment) {
		progress += increment;
		return progress >= threshold;
	}
}
