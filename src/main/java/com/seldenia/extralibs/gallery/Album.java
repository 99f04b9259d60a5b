/*
 * Mutable holder with no logic; images starts as an empty list, never null, and AlbumAdapter uses
 * its first entry as the cover.
 */
package com.seldenia.extralibs.gallery;

import java.util.ArrayList;

/**
 * The pictures of one folder. dateAdded is the MediaStore value of its newest picture, as text.
 */
public class Album {
    public String path;
    public String name;
    public String dateAdded;
    public int checkedCount;
    public ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
}
