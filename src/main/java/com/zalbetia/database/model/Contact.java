/*
 * Holds one contact's profile, chat and block fields in a mutable bean that can pass between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must list the same
 * fields in the same order with matching types, because each Parcel read takes the next value in
 * sequence. CREATOR sends createFromParcel and newArray through its own readFrom and arrayOf
 * helpers. ContactDao fills only userId, name, avatarSmall and blockState when it reads a block
 * row. getDisplayName and getAvatarLarge compute their values from stored fields instead of
 * keeping their own.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable contact. realName, priority, rank, score, level, count, favorite and
 * originalName are not parcelled. After unparcelling they hold their defaults: 0, null, false and
 * "".
 */
public class Contact implements Parcelable {


    private int recordId;
    private int userId;
    private String realName;
    private int role;
    private int priority;
    private int rank;
    private int score;
    private int level;
    private int count;
    private String name;
    /**
     * Starts as an empty string, so getAvatarLarge on a new Contact gives ".1280.jpg" rather than
     * "null.1280.jpg". After unparcelling it holds whatever was written, which can be null.
     */
    private String avatarSmall = "";
    private String avatarPath = "";
    private String alias;
    private int age;
    private String title;
    private int gender;
    private String signature;    // Chữ ký
    private boolean muted;
    private int status;
    private double rating;
    private String bio;
    private int blockState;
    private long lastSeen;
    private String notes;
    private int unreadCount;
    private long birthday;
    private String lastMessage;
    private String statusText;
    private String tagline;
    private long updateTime;
    private String nickname;
    private String remark;
    private int type;
    private String username;
    private boolean favorite = false;
    private String originalName = "";
    /**
     * Neither written nor read by the parcel methods, so it is null after unparcelling.
     */
    private String suggestionId;

    public Contact() {

    }

    /**
     * Sets only userId. Every other field keeps its default, including avatarSmall and avatarPath
     * as empty strings.
     */
    public Contact(int userId) {
        this.userId = userId;
    }

    /**
     * Sets only username and name, so getDisplayName returns name until a nickname is set.
     */
    public Contact(String username, String name) {
        this.username = username;
        this.name = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Adding, removing or reordering a
     * read here without the same change there shifts every later value.
     */
    public Contact(Parcel in) {
        recordId = in.readInt();
        userId = in.readInt();
        name = in.readString();
        avatarSmall = in.readString();
        avatarPath = in.readString();
        alias = in.readString();
        gender = in.readInt();
        // Only a stored 1 reads back as true; any other int gives false.
        muted = in.readInt() == 1;
        status = in.readInt();
        role = in.readInt();
        rating = in.readDouble();
        bio = in.readString();
        blockState = in.readInt();
        lastSeen = in.readLong();
        notes = in.readString();
        unreadCount = in.readInt();
        birthday = in.readLong();
        lastMessage = in.readString();
        statusText = in.readString();
        tagline = in.readString();
        updateTime = in.readLong();
        nickname = in.readString();
        remark = in.readString();
        type = in.readInt();
        username = in.readString();
        signature = in.readString();
        age = in.readInt();
        title = in.readString();

    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the nickname unless it is null or empty, in which case it returns name. For example,
     * nickname "" and name "x" give "x", and both null give null. This is the same rule ContactDao
     * applies when it stores a block name.
     */
    public String getDisplayName() {
        String value = nickname;
        if (value == null || value.length() == 0) {
            return name;
        } else {
            return value;
        }
    }

    public String getAvatarSmall() {
        return avatarSmall;
    }

    public void setAvatarSmall(String avatarSmall) {
        this.avatarSmall = avatarSmall;
    }

    /**
     * Appends a fixed suffix to avatarSmall, so "abc" becomes "abc.1280.jpg". Because string
     * concatenation is used, a null avatarSmall gives "null.1280.jpg".
     */
    public String getAvatarLarge() {
        return avatarSmall + ".1280.jpg";
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getStatus() {
        return status;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public int getBlockState() {
        return blockState;
    }

    public void setBlockState(int block) {
        this.blockState = block;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int firstName) {
        this.unreadCount = firstName;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns 0, meaning the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setSuggestionId(String suggestionId) {
        this.suggestionId = suggestionId;
    }

    /**
     * The order of these writes sets the parcel layout that Contact(Parcel) reads back. Any new
     * parcelled field must be added at the matching position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatarSmall);
        dest.writeString(avatarPath);
        dest.writeString(alias);
        dest.writeInt(gender);
        // The boolean is written as an int because the constructor reads it back with readInt.
        if (muted) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(status);
        dest.writeInt(role);
        dest.writeDouble(rating);
        dest.writeString(bio);
        dest.writeInt(blockState);
        dest.writeLong(lastSeen);
        dest.writeString(notes);
        dest.writeInt(unreadCount);
        dest.writeLong(birthday);
        dest.writeString(lastMessage);
        dest.writeString(statusText);
        dest.writeString(tagline);
        dest.writeLong(updateTime);
        dest.writeString(nickname);
        dest.writeString(remark);
        dest.writeInt(type);
        dest.writeString(username);
        dest.writeString(signature);
        dest.writeInt(age);
        dest.writeString(title);
    }

    /**
     * Android finds this static field by name when it rebuilds a Contact from a parcel. Both
     * overrides delegate to readFrom and arrayOf, so every rebuilt Contact goes through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact[] arrayOf(int size) {
            return new Contact[size];
        }

        public Contact readFrom(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact createFromParcel(Parcel source) {
            return readFrom(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return arrayOf(size);
        }

    };

}
