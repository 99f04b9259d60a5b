package com.zalbetia.database.model;

/**
 * One row of the personals table (database/helper/ContactDao): type is the user id, nickname the
 * chat theme, signature the message sound, avatar the call sound, phone the ringtone and region
 * the notification sound.
 */
public class UserProfile {
    private int type;
    private String nickname;
    private String signature;
    private String avatar;
    private String phone;
    private String region;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
