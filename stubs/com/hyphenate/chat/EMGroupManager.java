/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The current user's groups; each call acts as the current user. */
public class EMGroupManager {
    private final EMClient client;
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    void changed(Consumer<EMGroupChangeListener> event) {
        client.post(() -> {
            for (EMGroupChangeListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    /** The groups the current user is in. */
    public List<EMGroup> getAllGroups() {
        // Each call asks the in-process server for every joined group, built fresh with member
        // counts and roles; the SDK's getAllGroups instead returns the joined groups it has cached
        // locally, without a server call.
        return EMServer.getInstance().joinedGroups(client.getCurrentUser(), 0, Integer.MAX_VALUE);
    }

    public void asyncGetJoinedGroupsFromServer(int pageIndex, int pageSize, boolean needMemberCount, boolean needRole,
                                               EMValueCallBack<List<EMGroup>> callBack) {
        // needMemberCount and needRole are ignored here, so each group always comes back with its
        // member count and the caller's role; the SDK fills those in only when they are asked for.
        client.run(() -> client.server().joinedGroups(client.user(), pageIndex, pageSize), callBack);
    }

    public void asyncGetGroupFromServer(String groupId, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().group(client.user(), groupId), callBack);
    }

    public String fetchGroupAnnouncement(String groupId) throws HyphenateException {
        return client.server().announcement(client.user(), groupId);
    }

    /** One page of the members that are neither owner nor admin; cursor "" starts at the first. */
    public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize) throws HyphenateException {
        return client.server().members(client.user(), groupId, cursor, pageSize);
    }

    public void asyncFetchGroupMembersAttributes(String groupId, List<String> userIds, List<String> keys,
                                                 EMValueCallBack<Map<String, Map<String, String>>> callBack) {
        client.run(() -> client.server().memberAttributes(client.user(), groupId, userIds, keys), callBack);
    }

    public void asyncSetGroupMemberAttributes(String groupId, String userId, Map<String, String> attributes,
                                              EMCallBack callBack) {
        client.run(() -> client.server().setMemberAttributes(client.user(), groupId, userId, attributes), callBack);
    }

    public void asyncChangeGroupName(String groupId, String changedGroupName, EMCallBack callBack) {
        client.run(() -> client.server().changeGroupName(client.user(), groupId, changedGroupName), callBack);
    }

    public void asyncUpdateGroupAnnouncement(String groupId, String announcement, EMCallBack callBack) {
        client.run(() -> client.server().updateAnnouncement(client.user(), groupId, announcement), callBack);
    }

    /** duration in milliseconds; 0 or less mutes until unmuted. */
    public void asyncMuteGroupMembers(String groupId, List<String> muteMembers, long duration,
                                      EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().mute(client.user(), groupId, muteMembers, duration), callBack);
    }

    public void asyncUnMuteGroupMembers(String groupId, List<String> members, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().unmute(client.user(), groupId, members), callBack);
    }

    public void muteAllMembers(String groupId, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().muteAll(client.user(), groupId, true), callBack);
    }

    public void unmuteAllMembers(String groupId, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().muteAll(client.user(), groupId, false), callBack);
    }

    public void asyncAddGroupAdmin(String groupId, String admin, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().addAdmin(client.user(), groupId, admin), callBack);
    }

    public void asyncRemoveGroupAdmin(String groupId, String admin, EMValueCallBack<EMGroup> callBack) {
        client.run(() -> client.server().removeAdmin(client.user(), groupId, admin), callBack);
    }

    public void asyncLeaveGroup(String groupId, EMCallBack callBack) {
        client.run(() -> client.server().leaveGroup(client.user(), groupId), callBack);
    }

    public void asyncDestroyGroup(String groupId, EMCallBack callBack) {
        client.run(() -> client.server().destroyGroup(client.user(), groupId), callBack);
    }
}
