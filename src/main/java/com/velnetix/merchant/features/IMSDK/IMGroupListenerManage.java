package com.velnetix.merchant.features.IMSDK;

import com.velnetix.merchant.common.MyLogger;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import org.json.JSONArray;

import java.util.List;

/**
 * Listens for changes other members make to the current user's groups and pushes each to the ArkUI
 * side as onGroupChangeListener(event, groupId, ...).
 */
public class IMGroupListenerManage {
    private final IMFunHandler imfun;
    private EMGroupChangeListener groupListener;

    public IMGroupListenerManage(IMFunHandler imfun) {
        this.imfun = imfun;
    }

    /// 添加群组监听
    public void addListener() {
        if (groupListener != null) {
            return;
        }
        groupListener = new EMGroupChangeListener() {
            /// 群名称或描述修改
            @Override
            public void onSpecificationChanged(EMGroup group) {
                push("specificationChanged", group.getGroupId(), group.getGroupName(), group.getDescription());
            }

            /// 群公告修改
            @Override
            public void onAnnouncementChanged(String groupId, String announcement) {
                push("announcementChanged", groupId, announcement);
            }

            /// 成员被禁言
            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                push("muteListAdded", groupId, new JSONArray(mutes).toString(), muteExpire);
            }

            /// 成员被解除禁言
            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                push("muteListRemoved", groupId, new JSONArray(mutes).toString());
            }

            /// 全员禁言状态变化
            @Override
            public void onAllMemberMuteStateChanged(String groupId, boolean isMuted) {
                push("allMemberMuteStateChanged", groupId, isMuted);
            }

            /// 新增管理员
            @Override
            public void onAdminAdded(String groupId, String administrator) {
                push("adminAdded", groupId, administrator);
            }

            /// 移除管理员
            @Override
            public void onAdminRemoved(String groupId, String administrator) {
                push("adminRemoved", groupId, administrator);
            }

            /// 成员退出或被移出
            @Override
            public void onMemberExited(String groupId, String member) {
                push("memberExited", groupId, member);
            }

            /// 当前用户被移出群
            @Override
            public void onUserRemoved(String groupId, String groupName) {
                push("userRemoved", groupId, groupName);
            }

            /// 群被解散
            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                push("groupDestroyed", groupId, groupName);
            }
        };
        EMClient.getInstance().groupManager().addGroupChangeListener(groupListener);
    }

    /// 移除群组监听
    public void removeListener() {
        if (groupListener != null) {
            EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
            groupListener = null;
        }
    }

    private void push(String event, Object... args) {
        MyLogger.i("----------onGroupChangeListener------------event=" + event);
        Object[] params = new Object[args.length + 1];
        params[0] = event;
        System.arraycopy(args, 0, params, 1, args.length);
        imfun.sendResponseToArkui("onGroupChangeListener", params);
    }
}
