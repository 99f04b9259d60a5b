/*
 * Holds one personals row: the user id, the chat theme text and four sound settings. Each is a
 * plain field with a getter and setter, with no checks and no defaults, so an unset value reads
 * back as null.
 */
package com.zalbetia.database.model;

/**
 * One row of the personals table (database/helper/ContactDao): the user id, the chat theme and
 * the message, call, ringtone and notification sounds.
 */
public class UserProfile {
    private int userId;
    private String theme;
    /**
     * The sounds are kept as text exactly as given; the class neither parses nor checks them.
     */
    private String messageSound;
    private String callSound;
    private String ringtoneSound;
    private String notifySound;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getMessageSound() {
        return messageSound;
    }

    public void setMessageSound(String messageSound) {
        this.messageSound = messageSound;
    }

    public String getCallSound() {
        return callSound;
    }

    public void setCallSound(String callSound) {
        this.callSound = callSound;
    }

    public String getRingtoneSound() {
        return ringtoneSound;
    }

    public void setRingtoneSound(String ringtoneSound) {
        this.ringtoneSound = ringtoneSound;
    }

    public String getNotifySound() {
        return notifySound;
    }

    public void setNotifySound(String notifySound) {
        this.notifySound = notifySound;
    }
}
