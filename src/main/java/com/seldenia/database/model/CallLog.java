/*
 * Plain holder with public fields and no behaviour or validation; any field that the code building
 * the history does not set stays 0 or null.
 */
package com.seldenia.database.model;

/**
 * One row of the call history, built from the call messages (types 16, 17 and 20) of the messages
 * table: the other party, the newest call time, the call type and status, and how many calls were
 * grouped into this row.
 */
public class CallLog {
    public int messageId;
    public int userId;
    public String avatar;
    /**
     * The created time of the call message, in epoch milliseconds.
     */
    public long time;
    public int type;
    public int callStatus;
    public int callCount;
    public String name;
    public String number;
    public String phoneNumber;
    public String username;
    public String seldeNiaUserId;
}
