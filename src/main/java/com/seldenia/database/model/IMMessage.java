/*
 * Holds one chat message with its text, media and link fields, and lets Android pass it between
 * components as a Parcelable. The field-taking constructor works out the chat partner from
 * AppState.myUserId and may change the message type based on content length. getDisplayContent
 * caches a form of content normalized by MessageTextFormatter, and that cached text is parcelled
 * along with the other fields. writeToParcel and the Parcel constructor must list their fields in
 * the same order.
 */
package com.seldenia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldenia.text.MessageTextFormatter;
import com.seldenia.util.AppState;

public class IMMessage implements Parcelable {
    public static final Creator<IMMessage> CREATOR = new Creator() {
        @Override
        public IMMessage createFromParcel(Parcel parcel) {
            return new IMMessage(parcel);
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };
    /**
     * retryCount starts at 0; the Parcel constructor replaces it with the stored value.
     */
    public int msgId,
            chatTarget,
            fromId,
            toId,
            msgType,
            chatType,
            sendState,
            readState,
            duration,
            width,
            height,
            pageNum,
            offset,
            direction,
            extraType,
            priorityLevel,
            retryCount = 0;
    public String url,
            content,
            address,
            localFile,
            remoteUrl,
            title,
            mimeType,
            tag,
            localPath,
            summary,
            signature,
            sourceName,
            extJson,
            notes,
            rawJson,
            linkUrl,
            thumbnail,
            jumpUrl,
            reserved,
            displayContent;
    private String digest;
    private String cover;
    public String avatar;
    public boolean starred;
    public double progress;
    private boolean encrypted,
            deleted = false;
    /**
     * The default status of 1 holds only for the no-argument constructor; the field-taking
     * constructor sets it from its argument, and the Parcel constructor from the stored value.
     */
    public int msgStatus = 1;
    public long createTime,
            expireTime;

    public IMMessage() {
    }

    /**
     * content must not be null, because its length is read to choose the message type.
     */
    public IMMessage(int fromId, int toId, String content, String localPath, int msgType, int msgStatus) {
        // 对话对象取非当前用户的一方
        this.chatTarget = fromId == AppState.myUserId ? toId : fromId;
        this.fromId = fromId;
        this.toId = toId;
        this.content = content;
        this.localPath = localPath;
        this.msgType = msgType;
        this.msgStatus = msgStatus;
        // Only text longer than 24 characters is remapped, and only msgType 1 changes, to 18. So
        // 30 characters of type 1 are stored as 18, while exactly 24 characters stay 1. Other
        // types keep the value passed in.
        if (content.length() > 24) {
            if (msgType == 1) {
                this.msgType = 18;
            } else if (msgType == 19) {
                this.msgType = 19;
            }
        }

    }

    /**
     * Reads every field in the order writeToParcel writes it. The two lists must stay aligned,
     * since a Parcel carries no field names and a single shift corrupts every later value. The
     * encrypted flag comes back true only for an int of 1.
     */
    public IMMessage(Parcel parcel) {
        this.msgId = parcel.readInt();
        this.chatTarget = parcel.readInt();
        this.fromId = parcel.readInt();
        this.toId = parcel.readInt();
        this.msgType = parcel.readInt();
        this.chatType = parcel.readInt();
        this.sendState = parcel.readInt();
        this.readState = parcel.readInt();
        this.localPath = parcel.readString();
        this.url = parcel.readString();
        this.content = parcel.readString();
        this.duration = parcel.readInt();
        this.thumbnail = parcel.readString();
        this.title = parcel.readString();
        this.digest = parcel.readString();
        this.localFile = parcel.readString();
        this.remoteUrl = parcel.readString();
        this.mimeType = parcel.readString();
        this.progress = parcel.readDouble();
        this.address = parcel.readString();
        this.extraType = parcel.readInt();
        this.tag = parcel.readString();
        this.sourceName = parcel.readString();
        this.cover = parcel.readString();
        this.avatar = parcel.readString();
        if (parcel.readInt() == 1) {
            this.encrypted = true;
        } else {
            this.encrypted = false;
        }

        this.createTime = parcel.readLong();
        this.rawJson = parcel.readString();
        this.summary = parcel.readString();
        this.signature = parcel.readString();
        this.width = parcel.readInt();
        this.msgStatus = parcel.readInt();
        this.height = parcel.readInt();
        this.retryCount = parcel.readInt();
        this.offset = parcel.readInt();
        this.displayContent = parcel.readString();
        this.pageNum = parcel.readInt();
        this.linkUrl = parcel.readString();
        this.jumpUrl = parcel.readString();
        this.reserved = parcel.readString();
        this.expireTime = parcel.readLong();
        this.direction = parcel.readInt();
        this.extJson = parcel.readString();
        this.notes = parcel.readString();
        this.priorityLevel = parcel.readInt();
    }

    /**
     * Any positive state collapses to 1, while zero and negatives are kept: 3 becomes 1, 0 stays 0
     * and -2 stays -2.
     */
    public final void setSendState(int sendState) {
        this.sendState = sendState > 0 ? 1 : sendState;
    }

    /**
     * Recomputes from content when the cached text is null or empty and stores the result. A
     * non-empty value, including one read from a Parcel, is returned without calling the formatter
     * again.
     */
    public final String getDisplayContent() {
        if (this.displayContent == null) {
            this.displayContent = MessageTextFormatter.normalize(this.content);
        } else if (this.displayContent != null && this.displayContent.length() == 0) {
            this.displayContent = MessageTextFormatter.normalize(this.content);
        }

        return this.displayContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines the Parcel layout that the Parcel constructor reads; the flags
     * argument is unused.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.msgId);
        parcel.writeInt(this.chatTarget);
        parcel.writeInt(this.fromId);
        parcel.writeInt(this.toId);
        parcel.writeInt(this.msgType);
        parcel.writeInt(this.chatType);
        parcel.writeInt(this.sendState);
        parcel.writeInt(this.readState);
        parcel.writeString(this.localPath);
        parcel.writeString(this.url);
        parcel.writeString(this.content);
        parcel.writeInt(this.duration);
        parcel.writeString(this.thumbnail);
        parcel.writeString(this.title);
        parcel.writeString(this.digest);
        parcel.writeString(this.localFile);
        parcel.writeString(this.remoteUrl);
        parcel.writeString(this.mimeType);
        parcel.writeDouble(this.progress);
        parcel.writeString(this.address);
        parcel.writeInt(this.extraType);
        parcel.writeString(this.tag);
        parcel.writeString(this.sourceName);
        parcel.writeString(this.cover);
        parcel.writeString(this.avatar);
        // encrypted goes out as 1 or 0 to match the check on read.
        if (this.encrypted) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }

        parcel.writeLong(this.createTime);
        parcel.writeString(this.rawJson);
        parcel.writeString(this.summary);
        parcel.writeString(this.signature);
        parcel.writeInt(this.width);
        parcel.writeInt(this.msgStatus);
        parcel.writeInt(this.height);
        parcel.writeInt(this.retryCount);
        parcel.writeInt(this.offset);
        parcel.writeString(this.displayContent);
        parcel.writeInt(this.pageNum);
        parcel.writeString(this.linkUrl);
        parcel.writeString(this.jumpUrl);
        parcel.writeString(this.reserved);
        parcel.writeLong(this.expireTime);
        parcel.writeInt(this.direction);
        parcel.writeString(this.extJson);
        parcel.writeString(this.notes);
        parcel.writeInt(this.priorityLevel);
    }

}
