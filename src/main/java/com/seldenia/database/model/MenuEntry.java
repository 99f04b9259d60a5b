/*
 * Plain holder pairing a list row's title with a UserProfile and a count.
 */
package com.seldenia.database.model;

import com.seldenia.UserProfile;

/**
 *列表项实体
 */

public final class MenuEntry {
    public String title;
    public UserProfile profile;
    public int count;
}
