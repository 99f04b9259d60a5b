/*
 * Holds constants only, and the private constructor keeps it from being instantiated;
 * GallerySession.mode starts at PREVIEW.
 */
package com.seldenia.extralibs.gallery;

/**
 * Picker modes, given to GunGGalleryActivity as its "mode" extra: PREVIEW opens a tapped picture
 * and selects by the check box, SINGLE returns the first pick, VIEW only shows.
 */
public final class GalleryMode {
    public static final int PREVIEW = 0;
    public static final int SINGLE = 1;
    public static final int VIEW = 2;

    /**
     * Most pictures one pick may return.
     */
    public static final int MAX_SELECTION = 10;

    private GalleryMode() {
    }
}
