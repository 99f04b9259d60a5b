/*
 * Plain public fields with a Parcelable form: writeToParcel flattens them, and the Parcel
 * constructor, reached through CREATOR, rebuilds them.
 */
package com.seldenia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat room from the server's LIST_ROOM reply: id, name, member count, description and avatar.
 * It is Parcelable so the list can travel in the LOAD_ROOM broadcast.
 */
public class AzRoom implements Parcelable {
    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<AzRoom> CREATOR = new Creator<AzRoom>() {
        @Override
        public AzRoom createFromParcel(Parcel parcel) {
            return new AzRoom(parcel);
        }

        @Override
        public AzRoom[] newArray(int size) {
            return new AzRoom[size];
        }
    };

    public int id;
    public String name;
    public int count;
    public String description;
    public String avatar;
    public String extra;
    public int memberType;

    public AzRoom() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: int, string, int, string, string, string,
     * int. A mismatch shifts every later field.
     */
    public AzRoom(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.count = parcel.readInt();
        this.description = parcel.readString();
        this.avatar = parcel.readString();
        this.extra = parcel.readString();
        this.memberType = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeInt(this.count);
        parcel.writeString(this.description);
        parcel.writeString(this.avatar);
        parcel.writeString(this.extra);
        parcel.writeInt(this.memberType);
    }
}
