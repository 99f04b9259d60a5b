/*
 * Holds one conversation-list entry as public fields and lets Android pass it between components
 * as a Parcelable. The Parcel constructor and writeToParcel walk the same twenty fields in the
 * same order. Only messageCount is private, and its accessors keep it at zero or above. A copy
 * constructor builds a new entry field by field from another one.
 */
package com.seldenia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 库内对话组件实体
 */
public class Conversation implements Parcelable {
    public static final Creator<Conversation> CREATOR = new Creator() {
        @Override
        public Conversation createFromParcel(Parcel parcel) {
            return new Conversation(parcel);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
    public int sessionType;
    public int chatId;
    public int contactType;
    public String title;
    public String lastMessage;
    /**
     * visibility starts at 1 and sendStatus at 2 for entries built with the no-argument
     * constructor; the Parcel constructor overwrites both.
     */
    public int visibility = 1;
    public int state;
    public int sendStatus = 2;
    public int priority;
    public String draft;
    public String avatarUrl;
    public String extra;
    public int topFlag;
    public int version;
    public long lastTime;
    public long syncTime;
    public long createTime;
    public int position;
    private int messageCount;
    public int badge;

    public Conversation() {
    }

    /**
     * Must read in the same order that writeToParcel writes; inserting a field in only one of the
     * two shifts every later value into the wrong field.
     */
    public Conversation(Parcel parcel) {
        this.sessionType = parcel.readInt();
        this.chatId = parcel.readInt();
        this.contactType = parcel.readInt();
        this.title = parcel.readString();
        this.lastMessage = parcel.readString();
        this.position = parcel.readInt();
        this.visibility = parcel.readInt();
        this.state = parcel.readInt();
        this.sendStatus = parcel.readInt();
        this.priority = parcel.readInt();
        this.draft = parcel.readString();
        this.messageCount = parcel.readInt();
        this.avatarUrl = parcel.readString();
        this.extra = parcel.readString();
        this.badge = parcel.readInt();
        this.topFlag = parcel.readInt();
        this.lastTime = parcel.readLong();
        this.createTime = parcel.readLong();
        this.version = parcel.readInt();
        this.syncTime = parcel.readLong();
    }

    /**
     * Reads messageCount through getMessageCount(), so a negative count is reset to 0 in the
     * source object as well as in the copy.
     */
    public Conversation(Conversation other) {
        this.sessionType = other.sessionType;
        this.chatId = other.chatId;
        this.contactType = other.contactType;
        this.title = other.title;
        this.lastMessage = other.lastMessage;
        this.position = other.position;
        this.visibility = other.visibility;
        this.state = other.state;
        this.sendStatus = other.sendStatus;
        this.priority = other.priority;
        this.draft = other.draft;
        this.messageCount = other.getMessageCount();
        this.avatarUrl = other.avatarUrl;
        this.extra = other.extra;
        this.badge = other.badge;
        this.topFlag = other.topFlag;
        this.version = other.version;
        this.syncTime = other.syncTime;
    }

    /**
     * Writes the clamped value back into the field, so reading also repairs a negative stored
     * value.
     */
    public final int getMessageCount() {
        if (this.messageCount < 0) {
            this.messageCount = 0;
        }

        return this.messageCount;
    }

    /**
     * Negative input is stored as 0: setMessageCount(-5) leaves messageCount at 0, while 7 is
     * stored as is.
     */
    public final void setMessageCount(int messageCount) {
        if (messageCount < 0) {
            messageCount = 0;
        }

        this.messageCount = messageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.sessionType);
        parcel.writeInt(this.chatId);
        parcel.writeInt(this.contactType);
        parcel.writeString(this.title);
        parcel.writeString(this.lastMessage);
        parcel.writeInt(this.position);
        parcel.writeInt(this.visibility);
        parcel.writeInt(this.state);
        parcel.writeInt(this.sendStatus);
        parcel.writeInt(this.priority);
        parcel.writeString(this.draft);
        // Writes the raw field rather than calling the getter, so the value sent is whatever was
        // last stored.
        parcel.writeInt(this.messageCount);
        parcel.writeString(this.avatarUrl);
        parcel.writeString(this.extra);
        parcel.writeInt(this.badge);
        parcel.writeInt(this.topFlag);
        parcel.writeLong(this.lastTime);
        parcel.writeLong(this.createTime);
        parcel.writeInt(this.version);
        parcel.writeLong(this.syncTime);
    }
}
