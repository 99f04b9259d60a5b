package com.zalbetia.util;

import com.b.a.b.d_2;

public class SharedLoader extends d_2 {

	private static SharedLoader instance;

	/**
	 * Returns singleton class instance
	 */
	public static SharedLoader getInstance() {
		if (instance == null) {
			// The second check inside the lock stops two threads from each creating an instance.
			synchronized (d_2.class) {
				if (instance == null) {
					instance = new SharedLoader();
				}
			}
		}
		return instance;
	}
}
