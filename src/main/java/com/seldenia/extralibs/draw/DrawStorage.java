/*
 * Static holder of the last saved file and its path.
 */
package com.seldenia.extralibs.draw;

import java.io.File;

public final class DrawStorage {

	public static File savedFile;
	public static String savedPath;
}
