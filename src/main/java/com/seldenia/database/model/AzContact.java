/*
 * Holds one contact record and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them back in
 * that same order, so the two must always change together. The name and sort name getters turn
 * null into an empty string, while setName also overwrites phone.
 */
package com.seldenia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 库内用户信息实体
 */
public class AzContact implements Parcelable {
    /**
     * Android calls this to rebuild instances: createFromParcel defers to the Parcel constructor,
     * and newArray returns an array of nulls of the requested length.
     */
    public static final Creator<AzContact> CREATOR = new Creator() {
        @Override
        public AzContact createFromParcel(Parcel parcel) {
            return new AzContact(parcel);
        }

        @Override
        public AzContact[] newArray(int size) {
            return new AzContact[size];
        }
    };
    /**
     * name starts as null and sortName as an empty string; both getters replace null with an empty
     * string on first read.
     */
    private String name = null,
            sortName = "",
            phone,
            email,
            remark;
    private int contactId,
            state,
            flag,
            level,
            index,
            source;
    private long timestamp;
    private boolean starred, selected;
    private double score;

    public AzContact() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added in one place but
     * not at the same position in the other makes every later value land in the wrong field.
     * Booleans travel as ints: 1 means true and any other value means false.
     */
    public AzContact(Parcel parcel) {
        this.contactId = parcel.readInt();
        this.state = parcel.readInt();
        this.name = parcel.readString();
        this.sortName = parcel.readString();
        this.phone = parcel.readString();
        this.flag = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.starred = true;
        } else {
            this.starred = false;
        }
        this.level = parcel.readInt();
        this.source = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.email = parcel.readString();
        if (parcel.readInt() == 1) {
            this.selected = true;
        } else {
            this.selected = false;
        }
        this.remark = parcel.readString();
        this.index = parcel.readInt();
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Stores the empty string back into name, so after one call the field is no longer null and a
     * later writeToParcel sends an empty string instead of null.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        return this.name;
    }

    // phone 同步设为同一值
    public void setName(String name) {
        this.name = name;
        this.phone = name;
    }

    public String getSortName() {
        if (this.sortName == null) {
            this.sortName = "";
        }

        return this.sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.contactId);
        parcel.writeInt(this.state);
        parcel.writeString(this.name);
        parcel.writeString(this.sortName);
        parcel.writeString(this.phone);
        parcel.writeInt(this.flag);
        if (this.starred) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }

        parcel.writeInt(this.level);
        parcel.writeInt(this.source);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.email);
        if (this.selected) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeString(this.remark);
        parcel.writeInt(this.index);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSource() {
        return this.source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEmail() {
        return this.email;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getScore() {
        return this.score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
