/*
 * Serializable pair of a drawing's file name and file path.
 */
package com.seldenia.extralibs.draw;

import java.io.Serializable;

public final class SavedDrawing implements Serializable {

	public String fileName;
	public String filePath;
}
