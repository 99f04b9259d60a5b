/*
 * Pairs a title with a list of names; allCategories is one static list shared by every caller and
 * starts out empty.
 */
package com.seldenia.util;

import java.util.ArrayList;
import java.util.List;

public final class Category {
	
	public String title;
	public static List<Category> allCategories = new ArrayList<Category>();
	public List<String> names;
	
}
