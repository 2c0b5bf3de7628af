/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/** A group as the server described it to the current user when asked. */
public class EMGroup {
    public enum EMGroupPermissionType { none, member, admin, owner }

    private final String groupId;
    private final String groupName;
    private final String description;
    private final String owner;
    private final List<String> adminList;
    private final int memberCount;
    private final int maxUserCount;
    private final boolean allMemberMuted;
    private final String extension;
    private final EMGroupPermissionType permissionType;

    EMGroup(String groupId, String groupName, String description, String owner, List<String> adminList,
            int memberCount, int maxUserCount, boolean allMemberMuted, String extension,
            EMGroupPermissionType permissionType) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.owner = owner;
        this.adminList = new ArrayList<>(adminList);
        this.memberCount = memberCount;
        this.maxUserCount = maxUserCount;
        this.allMemberMuted = allMemberMuted;
        this.extension = extension;
        this.permissionType = permissionType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getAdminList() {
        return adminList;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getMaxUserCount() {
        return maxUserCount;
    }

    public boolean isAllMemberMuted() {
        return allMemberMuted;
    }

    /** Whether the current user blocks this group's messages; this client never does. */
    public boolean isMsgBlocked() {
        return false;
    }

    public String getExtension() {
        return extension;
    }

    public EMGroupPermissionType getGroupPermissionType() {
        return permissionType;
    }
}
