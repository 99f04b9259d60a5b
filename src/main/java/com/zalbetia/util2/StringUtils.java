/*
 * Turns text into a plain form for accent-insensitive search by decomposing it and dropping the
 * accent marks.
 */
package com.zalbetia.util2;

import java.text.Normalizer;

/**
 * Text helpers for search.
 */
public class StringUtils {

	/**
	 * Strips accents so that a search matches with or without them: "Đặng" gives "Dang". A null
	 * text gives null.
	 */
	public static String toAscii(String text) {
		if (text == null) {
			return null;
		}
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		// NFD leaves đ and Đ whole, hence the two explicit replaces.
		return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.replace('\u0111', 'd').replace('\u0110', 'D');
	}
}
