/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

import java.util.Map;

public class EMUserInfoManager {
    private final EMClient client;

    EMUserInfoManager(EMClient client) {
        this.client = client;
    }

    /** The asked attributes of those of the ids that are accounts ("" where unset). */
    public void fetchUserInfoByAttribute(String[] userIds, EMUserInfo.EMUserInfoType[] types,
                                         EMValueCallBack<Map<String, EMUserInfo>> callBack) {
        client.run(() -> {
            client.user();
            return client.server().userInfo(userIds, types);
        }, callBack);
    }

    public void updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType type, String value, EMValueCallBack<String> callBack) {
        client.run(() -> {
            client.server().updateUserInfo(client.user(), type, value);
            return value;
        }, callBack);
    }
}
