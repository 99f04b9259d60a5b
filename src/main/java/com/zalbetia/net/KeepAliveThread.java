/*
 * Loops forever, and every 150 seconds closes masterConnection if it has received nothing for more
 * than 305 seconds.
 */
package com.zalbetia.net;

public class KeepAliveThread extends Thread {

	private static KeepAliveThread instance = null;
	private boolean running = false;

	public static KeepAliveThread getInstance() {
		if (instance == null) {
			instance = new KeepAliveThread();
		}
		return instance;
	}

	@Override
	public void run() {
		running = true;

		while (true) {
			checkConnection();

			try {
				Thread.sleep(150000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// closes the open connection when nothing was received for too long
	public static boolean checkConnection() {
		// For example, if the last activity was 310000 ms ago, the difference exceeds 305000, so
		// the socket is closed and false is returned. With no open connection, true is returned.
		if (ConnectionManager.masterConnection != null && ConnectionManager.masterConnection.isOpen()) {
			long diff = System.currentTimeMillis() - ConnectionManager.masterConnection.getLastActivity();
			if (diff > 305000) {
				ConnectionManager.masterConnection.close();
				return false;
			}
		}
		return true;
	}

	public boolean isRunning() {
		return running;
	}
}
