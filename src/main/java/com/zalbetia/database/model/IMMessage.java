/*
 * Models one chat message as a mutable Parcelable, holding sender and recipient ids, status flags,
 * text, media details, group details and a quote. The Parcel constructor and writeToParcel must
 * keep the same field order and types, because each read takes the next value in sequence.
 * getSearchKey fills searchKey from content through StringUtils.toAscii when it is asked for and
 * no key is set, then keeps that result. writeToParcel sends searchKey as it currently stands, so
 * a key that was never requested is sent unfilled.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbetia.util2.StringUtils;

public class IMMessage implements Parcelable {
    private int localId;
    private int conversationId;
    private int fromId;
    private int toId;
    private int subType;
    private String content;
    private boolean read;
    private long timestamp;
    private String timeText;
    private int sendStatus;
    private int groupType;
    /**
     * Defaults to 1 for the no-argument constructor. The six-argument constructor and unparcelling
     * overwrite it.
     */
    private int direction = 1;
    private int priority;
    private int deleteFlag = 0;
    private int retries;


    private String senderName;
    private int msgType = 0;
    private int readStatus = 0;
    /**
     * Neither written nor read by the parcel methods, so it is false after unparcelling.
     */
    private boolean starred = false;
    private String quoteText;
    private String quoteAuthor;

    private String mediaPath;
    private int seq = 0;

    private String thumbnail;
    private String url;
    private String localPath;
    private String remotePath;
    private String extraInfo;
    private String mimeType;
    private double duration;
    private String location;
    private int height;
    private String caption;

    private String address;
    private String tagLine;
    private String description;

    private String groupName;
    private String groupAvatar;
    private String searchKey;
    private int unreadCount;

    /**
     * Leaves every field at its default: direction is 1, other numbers are 0, strings are null and
     * booleans are false.
     */
    public IMMessage() {

    }


    /**
     * Sets only these six fields. msgType, readStatus, seq and deleteFlag stay 0, and the
     * remaining strings stay null.
     */
    public IMMessage(int fromId, int toId, String content, String senderName, int sendStatus, int direction) {
        this.fromId = fromId;
        this.toId = toId;
        this.content = content;
        this.senderName = senderName;
        this.sendStatus = sendStatus;
        this.direction = direction;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A missing, extra or reordered
     * read shifts every later value, for example turning seq into the next string's length data.
     */
    public IMMessage(Parcel in) {
        localId = in.readInt();
        conversationId = in.readInt();
        fromId = in.readInt();
        toId = in.readInt();
        sendStatus = in.readInt();
        readStatus = in.readInt();
        msgType = in.readInt();
        subType = in.readInt();
        senderName = in.readString();
        mediaPath = in.readString();
        content = in.readString();
        seq = in.readInt();
        thumbnail = in.readString();
        url = in.readString();
        localPath = in.readString();
        remotePath = in.readString();
        extraInfo = in.readString();
        mimeType = in.readString();
        duration = in.readDouble();
        location = in.readString();
        height = in.readInt();
        caption = in.readString();
        address = in.readString();
        tagLine = in.readString();
        description = in.readString();
        // Only a stored 1 reads back as true; any other int gives false.
        read = in.readInt() == 1;
        timestamp = in.readLong();
        timeText = in.readString();
        groupName = in.readString();
        groupAvatar = in.readString();
        groupType = in.readInt();
        direction = in.readInt();
        priority = in.readInt();
        deleteFlag = in.readInt();
        retries = in.readInt();
        searchKey = in.readString();
        unreadCount = in.readInt();
        quoteText = in.readString();
        quoteAuthor = in.readString();

    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int msgSubType) {
        this.subType = msgSubType;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setMediaPath(String path) {
        this.mediaPath = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Computes the key from content only when searchKey is null or empty, then stores it. Later
     * calls return the stored key even if content changes afterwards. Calling setSearchKey(null)
     * or setSearchKey("") makes the next call compute the key again from the current content.
     */
    public String getSearchKey() {
        if (searchKey == null) {
            searchKey = StringUtils.toAscii(content);
        } else if (searchKey.length() == 0) {
            searchKey = StringUtils.toAscii(content);
        }
        return searchKey;
    }

    /**
     * A non-empty value set here is returned as is by getSearchKey and is never recomputed from
     * content.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getQuoteText() {
        return quoteText;
    }

    public void setQuoteText(String quoteText) {
        this.quoteText = quoteText;
    }

    public String getQuoteAuthor() {
        return quoteAuthor;
    }

    public void setQuoteAuthor(String quoteAuthor) {
        this.quoteAuthor = quoteAuthor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes sets the parcel layout that IMMessage(Parcel) reads back.
     * searchKey is written from the field directly, without calling getSearchKey.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeInt(conversationId);
        dest.writeInt(fromId);
        dest.writeInt(toId);
        dest.writeInt(sendStatus);
        dest.writeInt(readStatus);
        dest.writeInt(msgType);
        dest.writeInt(subType);
        dest.writeString(senderName);
        dest.writeString(mediaPath);
        dest.writeString(content);
        dest.writeInt(seq);
        dest.writeString(thumbnail);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(extraInfo);
        dest.writeString(mimeType);
        dest.writeDouble(duration);
        dest.writeString(location);
        dest.writeInt(height);
        dest.writeString(caption);
        dest.writeString(address);
        dest.writeString(tagLine);
        dest.writeString(description);
        // The boolean is written as an int because the constructor reads it back with readInt.
        if (read) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeLong(timestamp);
        dest.writeString(timeText);
        dest.writeString(groupName);
        dest.writeString(groupAvatar);
        dest.writeInt(groupType);
        dest.writeInt(direction);
        dest.writeInt(priority);
        dest.writeInt(deleteFlag);
        dest.writeInt(retries);
        dest.writeString(searchKey);
        dest.writeInt(unreadCount);
        dest.writeString(quoteText);
        dest.writeString(quoteAuthor);
    }

    /**
     * Android finds this static field by name when it rebuilds an IMMessage from a parcel. Both
     * overrides delegate to readFrom and arrayOf, so every rebuilt message goes through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<IMMessage> CREATOR = new Parcelable.Creator<IMMessage>() {
        public IMMessage[] arrayOf(int size) {
            return new IMMessage[size];
        }

        public IMMessage readFrom(Parcel in) {
            return new IMMessage(in);
        }

        @Override
        public IMMessage createFromParcel(Parcel source) {
            return readFrom(source);
        }

        @Override
        public IMMessage[] newArray(int size) {
            return arrayOf(size);
        }

    };

}
