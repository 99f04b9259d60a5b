/*
 * Lazily creates one shared SharedLoader on the first getInstance call, rechecking the field
 * inside a lock on ImageLoader.class before constructing it.
 */
package com.zalbetia.util;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SharedLoader extends ImageLoader {

	private static SharedLoader instance;

	/**
	 * Returns singleton class instance
	 */
	public static SharedLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new SharedLoader();
				}
			}
		}
		return instance;
	}
}
