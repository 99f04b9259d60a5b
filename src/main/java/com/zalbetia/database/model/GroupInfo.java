/*
 * Holds one groups row as plain fields. name, memberCount and joinMode can be read back;
 * maxMembers, description, avatarUrl and muteState have setters only, so callers can fill them but
 * not read them from this object.
 */
package com.zalbetia.database.model;

/**
 * One row of the groups table (database/helper/ContactDao): memberCount is the group id,
 * maxMembers the admin id, description the small avatar, avatarUrl the member id list, muteState
 * is_member_of_group and joinMode is_get_group_info.
 */
public class GroupInfo {
    private int memberCount;
    private String name;
    private int maxMembers;
    private String description;
    private String avatarUrl;
    private int muteState;
    private int joinMode;

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setMuteState(int muteState) {
        this.muteState = muteState;
    }

    public int getJoinMode() {
        return joinMode;
    }

    public void setJoinMode(int joinMode) {
        this.joinMode = joinMode;
    }
}
