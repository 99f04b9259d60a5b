/*
 * Lists one directory into SettingEntry rows. key holds the name, value the full path, version a
 * type code (1 folder, 4 decodable image, 0 anything else) and updatedAt the size in KB for
 * non-folders. Names starting with "." are dropped. Folders come first, then the other entries,
 * each group sorted by case-insensitive name. The result is null when the path is missing, is not
 * a directory, cannot be listed, is empty, or holds only hidden entries.
 */
package com.seldenia.util;

import android.graphics.BitmapFactory;

import com.seldenia.database.model.SettingEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.PatternSyntaxException;

public final class FileScanner {
	
	public static ArrayList<SettingEntry> scanDirectory(String targetDir) throws PatternSyntaxException {
		ArrayList<SettingEntry> result = new ArrayList<SettingEntry>();
		ArrayList<SettingEntry> files = new ArrayList<SettingEntry>();
		File f = new File(targetDir);

		if (f.exists() == false || f.isDirectory() == false)
			return null;

		String[] filesName = f.list();

		if (filesName == null || filesName.length == 0) {
			return null;
		}
		
		for (int i = 0; i < filesName.length; i++) {
			SettingEntry item = new SettingEntry();
			String itemPath = targetDir + "/" + filesName[i];
			item.key = filesName[i];
			item.value = itemPath;
			boolean isDir = false;
			boolean isFile = false;
			// 1: folder, 4: image, 0: any other entry
			int type = 1;
			File checkFile = new File(itemPath);

			if (checkFile.isDirectory()) {
				isDir = true;
			} else {
				isFile = checkFile.isFile();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;

				// This is a bounds-only decode. A file BitmapFactory can read reports its size,
				// while any other file leaves both values at -1 and is typed 0.
				BitmapFactory.decodeFile(item.value, opts);

				if (opts.outWidth != -1 && opts.outHeight != -1) {
					type = 4;
				} else {
					type = 0;
				}

			}

			if (isDir) {
				type = 1;
			}

			item.version = type;

			// Only 0 and 4 can reach this test from the code above, so every non-folder entry goes
			// to the files list.
			if (item.version == 0
					|| item.version == 2
					|| item.version == 4
					|| item.version == 3
					|| item.version == 5
					|| item.version == 6) {
				File file = new File(itemPath);
				// The cast applies to the length before the division: 2048 bytes gives 2 and
				// anything under 1024 gives 0. Lengths above the int range overflow before
				// dividing.
				item.updatedAt = (int )file.length() / 1024;

				// hidden entries are skipped
				if (item.key.substring(0, 1).equals(".")) {

				} else {
					files.add(item);
				}
				
			} else {
				// Names from File.list are non-empty, so taking the first character does not
				// throw.
				if (item.key.substring(0, 1).equals(".")) {

				} else {
					result.add(item);
					
				}
				
			}
		}

		// When every entry was hidden, null is returned instead of an empty list.
		if (files.size() != 0 || result.size() != 0) {
			// Keys are trimmed and lowercased before comparing, and null or blank keys sort as "".
			Collections.sort(result, new Comparator<Object>() {

				public int compare(Object data1, Object data2) {
					SettingEntry orderEntry1 = (SettingEntry) data1;
					SettingEntry orderEntry2 = (SettingEntry) data2;
					String order1 = "";
					String order2 = "";

					if (orderEntry1.key != null && orderEntry1.key.trim().length() > 0) {
						order1 = orderEntry1.key.trim();
					}

					if (orderEntry2.key != null && orderEntry2.key.trim().length() > 0) {
						order2 = orderEntry2.key.trim();
					}

					order1 = order1.toLowerCase();
					order2 = order2.toLowerCase();

					return order1.compareTo(order2);
				}
			});

			Collections.sort(files, new Comparator<Object>() {

				public int compare(Object data1, Object data2) {
					SettingEntry orderEntry1 = (SettingEntry) data1;
					SettingEntry orderEntry2 = (SettingEntry) data2;
					String order1 = "";
					String order2 = "";

					if (orderEntry1.key != null && orderEntry1.key.trim().length() > 0) {
						order1 = orderEntry1.key.trim();
					}

					if (orderEntry2.key != null && orderEntry2.key.trim().length() > 0) {
						order2 = orderEntry2.key.trim();
					}

					order1 = order1.toLowerCase();
					order2 = order2.toLowerCase();

					return order1.compareTo(order2);
				}
			});

			// Non-folders are appended after the sorted folders, which gives the folders-first
			// order.
			result.addAll(files);
		} else {
			result = null;
		}

		return result;
	}
	
}
