/*
 * Static fields that any code can read or write; nothing here synchronizes or resets them.
 */
package com.seldenia.util;

import java.util.ArrayList;
import java.util.List;

public final class GlobalState {
	
	public static List<Integer> selectedIds = new ArrayList<Integer>();
	public static int selectedIndex;
	public static int currentIndex;
	public static String currentName;
	
}
