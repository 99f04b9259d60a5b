/*
 * Plain public fields with a Parcelable form; CREATOR and the Parcel constructor rebuild what
 * writeToParcel wrote.
 */
package com.seldenia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker pack from the server's LIST_STICKER_PACKET reply: id, name, the two cover images, the
 * zip url, and whether the pack is already on this device. Parcelable so the list and a single
 * pack travel in intents.
 */
public class StickerSet implements Parcelable {
    /**
     * Looked up by name when unparcelling, so it must stay public, static and named CREATOR.
     */
    public static final Creator<StickerSet> CREATOR = new Creator<StickerSet>() {
        @Override
        public StickerSet createFromParcel(Parcel parcel) {
            return new StickerSet(parcel);
        }

        @Override
        public StickerSet[] newArray(int size) {
            return new StickerSet[size];
        }
    };

    public int id;
    public String name;
    public String miniCover;
    public String fullCover;
    public String url;
    public boolean downloaded;

    public StickerSet() {
    }

    /**
     * Field order must match writeToParcel; downloaded comes back true only for the int 1.
     */
    public StickerSet(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.miniCover = parcel.readString();
        this.fullCover = parcel.readString();
        this.url = parcel.readString();
        this.downloaded = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.miniCover);
        parcel.writeString(this.fullCover);
        parcel.writeString(this.url);
        // The flag travels as an int, 1 for true and 0 for false, because it is written with
        // writeInt rather than as a boolean.
        parcel.writeInt(this.downloaded ? 1 : 0);
    }
}
