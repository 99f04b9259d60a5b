/*
 * Plain holder for one media file's title, path, size, dimensions, duration and list position,
 * with no behavior.
 */
package com.seldenia.database.model;

public final class MediaItem {

    public String title;
    public String path;
    public long size;
    public int width;
    public int height;
    public int duration;
    public int state;
    public int position;
    public int type;

    public MediaItem() {
    }
}
