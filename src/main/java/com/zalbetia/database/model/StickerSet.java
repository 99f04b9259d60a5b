/*
 * Carries one sticker pack between components as a Parcelable. writeToParcel writes the six fields
 * in a fixed order, and CREATOR rebuilds the pack through the private Parcel constructor, which
 * reads them back in the same order. Only uri has a getter; the other fields are filled through
 * setters.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker pack of the LIST_STICKER reply (handler/StickerPacketHandler), sent on in a broadcast:
 * sortOrder is its id, author its small cover, thumbnail its full cover, uri its zip url.
 */
public class StickerSet implements Parcelable {
    private int sortOrder;
    private String title;
    private String author;
    private String thumbnail;
    private String uri;
    private boolean installed;

    public StickerSet() {
    }

    /**
     * The read order must match writeToParcel exactly, so adding a field means changing both
     * methods.
     */
    private StickerSet(Parcel in) {
        sortOrder = in.readInt();
        title = in.readString();
        author = in.readString();
        thumbnail = in.readString();
        uri = in.readString();
        // The flag travels as an int written as 1 or 0; any other value would read as false.
        installed = in.readInt() == 1;
    }

    public static final Parcelable.Creator<StickerSet> CREATOR = new Parcelable.Creator<StickerSet>() {
        @Override
        public StickerSet createFromParcel(Parcel in) {
            return new StickerSet(in);
        }

        @Override
        public StickerSet[] newArray(int size) {
            return new StickerSet[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the pack holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sortOrder);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnail);
        dest.writeString(uri);
        dest.writeInt(installed ? 1 : 0);
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
