/*
 * Holds the SQL that creates the groups table and the names of the two columns added in schema
 * version 2, which the database helper reuses in its upgrade ALTER statements and in every group
 * read and write.
 */
package com.seldenia.database.schema;

public final class DatabaseSchema {
    /**
     * version 2:
     * group: add public_chat,
     * count_member
     */


    public static String publicChatColumn = "public_chat";
    public static String countMemberColumn = "count_member";

    public final static String createGroupsTable = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY," +
            "group_id INTEGER," +
            "name TEXT," +
            "admin_id TEXT," +
            "avatar_small TEXT," +
            "str_users TEXT," +
            "is_member_of_group INTEGER," +
            "is_get_group_info INTEGER, " +
            publicChatColumn + " INTEGER, " +
            countMemberColumn +" INTEGER" +
            ");";
}
