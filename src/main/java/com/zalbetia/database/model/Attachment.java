/*
 * Holds one attachment row's ids, size, range, duration, type and file name. It has getters only,
 * with no setters or constructor arguments.
 */
package com.zalbetia.database.model;

/**
 * One row of the attachment table (database/dao/MessageDao).
 */
public class Attachment {
    private int id;
    private int range;
    private int fileSize;
    private int msgId;
    private int duration;
    private int type;
    private String name;

    public int getId() {
        return id;
    }

    public int getRange() {
        return range;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
