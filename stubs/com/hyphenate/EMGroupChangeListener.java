/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate;

import com.hyphenate.chat.EMGroup;

import java.util.List;

/** Changes another member made to a group the current user is in. */
public interface EMGroupChangeListener {
    /** Name or description changed. */
    void onSpecificationChanged(EMGroup group);

    void onAnnouncementChanged(String groupId, String announcement);

    void onMuteListAdded(String groupId, List<String> mutes, long muteExpire);

    void onMuteListRemoved(String groupId, List<String> mutes);

    void onAllMemberMuteStateChanged(String groupId, boolean isMuted);

    void onAdminAdded(String groupId, String administrator);

    void onAdminRemoved(String groupId, String administrator);

    /** Another member left or was removed. */
    void onMemberExited(String groupId, String member);

    /** The current user was removed. */
    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroyed(String groupId, String groupName);
}
