/*
 * Static, unsynchronized fields; nothing here resets them, so their values carry over into the
 * next pick unless they are set.
 */
package com.seldenia.extralibs.gallery;

/**
 * State shared by the album screen and the folder screen while one pick is open.
 */
public final class GallerySession {
    public static int mode = GalleryMode.PREVIEW;
    public static Album currentAlbum;
    public static int selectedCount;
    public static boolean finishRequested;

    private GallerySession() {
    }
}
