/*
 * Carries out group-chat requests from the bridge: processRequest takes the third dot-separated
 * part of the action, stores the group id and a callback name derived from that part, and
 * dispatches to one handler. The handlers start asynchronous calls on the chat SDK's group
 * manager. Their callbacks answer through IMFunHandler.sendResponseToArkui under the stored
 * callback name, with a success flag and either a payload or the SDK error text. markReadNotice
 * only logs its outcome, so that action gets no answer.
 */
package com.velnetix.merchant.features.IMSDK;

import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.utils.JsonUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMGroupManage {
    /**
     * Receives every response and is shared by all callbacks of this request.
     */
    private final IMFunHandler imfun;
    /**
     * Set from the request's action. IMFunHandler makes a new IMGroupManage for every request, so
     * each callback reports under its own request's name.
     */
    private String callbackName;

    /**
     * Set by processRequest before dispatch and read by the handlers and their callbacks.
     */
    private String groupId;

    public IMGroupManage(IMFunHandler imfun) {
        this.imfun = imfun;
    }

    public void processRequest(BridgeRequest request) {
        // The action needs at least three dot-separated parts or the indexing throws; for
        // "x.y.groupName" this yields "groupName".
        String action = request.getAction().split("\\.")[2];
        groupId = request.getString("groupId");
        // Throws IllegalArgumentException when that part is empty, before any SDK call is made.
        callbackName = convertToMethodName(action);

        MyLogger.i("----processRequest--action="+action+",callbackName="+callbackName);
        // An unmatched action does nothing and sends no response.
        switch (action) {
            case "myGroupNickName":
                updateUserGroupNickName(request);
                break;
            case "muteMember":
                muteMember(request);
                break;
            case "leaveGroup":
                leaveGroup(request);
                break;
            case "markReadNotice":
                markReadNotice(request);
                break;
            case "groupName":
                updateGName(request);
                break;
            case "allMute":
                updateAllMute(request);
                break;
            case "checkIsReadNotice":
                checkIsReadNotice(request);
                break;
            case "addAdmin":
                addAdmin(request);
                break;
            case "deleteAdmin":
                removeAdmin(request);
                break;
            case "groupNotice":
                updateNotice(request);
                break;
        }
    }


    /**
     * Upper-cases only the first character and prefixes "on", so "allMute" becomes "onAllMute";
     * null or empty input throws.
     */
    public static String convertToMethodName(String input) {
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("Invalid action");
        }

        // 将第一个字母大写
        String firstLetterCapitalized = input.substring(0, 1).toUpperCase() + input.substring(1);

        // 构建完整的方法名，添加"on"前缀
        return "on" + firstLetterCapitalized;
    }

    private void updateGName(BridgeRequest request) {
        // On success, the requested new name is sent back as the payload.
        EMClient.getInstance().groupManager().asyncChangeGroupName(groupId,  request.getString("newName"), new EMCallBack() {

            @Override
            public void onSuccess() {
                imfun.sendResponseToArkui(callbackName, true, request.getString("newName"));
            }

            @Override
            public void onError(int code, String e) {
                imfun.sendResponseToArkui(callbackName, false, e);
            }
        });
    }

    private void updateNotice(BridgeRequest request) {
        // Replaces the group announcement with noticeContent; success carries an empty payload.
        EMClient.getInstance().groupManager().asyncUpdateGroupAnnouncement(groupId,  request.getString("noticeContent"), new EMCallBack() {

            @Override
            public void onSuccess() {
                MyLogger.i("------updateNotice.onSuccess----------");
                imfun.sendResponseToArkui(callbackName, true, "");
            }

            @Override
            public void onError(int code, String e) {
                imfun.sendResponseToArkui(callbackName, false, e);
            }
        });
    }


    private void updateUserGroupNickName(BridgeRequest request) {
        // The nickname is stored as the nickName member attribute in this group, and the same
        // value is echoed back on success.
        Map<String, String> map = new HashMap<>();
        map.put("nickName", request.getString("nickName"));
        // The member changed is the SDK's current user, not an id taken from the request.
        EMClient.getInstance().groupManager().asyncSetGroupMemberAttributes(groupId, EMClient.getInstance().getCurrentUser(), map, new EMCallBack() {

            @Override
            public void onSuccess() {
                MyLogger.i("------myGroupNickName.onSuccess----------");
                imfun.sendResponseToArkui(callbackName, true, request.getString("nickName"));
            }

            @Override
            public void onError(int code, String error) {
                MyLogger.i("------myGroupNickName.onError-----code="+code+"-----error="+error);
                imfun.sendResponseToArkui(callbackName, false, error);
            }
        });
    }

    private void markReadNotice(BridgeRequest request) {
        Map<String, String> map = new HashMap<>();
        // The request's timestamp serves as the notice id: it is saved as the current user's
        // readNoticeId attribute, which is the value checkIsReadNotice later compares.
        map.put("readNoticeId", request.getString("timestamp"));
        EMClient.getInstance().groupManager().asyncSetGroupMemberAttributes(groupId, EMClient.getInstance().getCurrentUser(), map, new EMCallBack() {

            @Override
            public void onSuccess() {
                // Success and failure are only logged; no response reaches the bridge.
                MyLogger.i("------markReadNotice.onSuccess----------");
            }

            @Override
            public void onError(int code, String error) {
                MyLogger.i("------markReadNotice.onError-----code="+code+"-----error="+error);
            }
        });
    }

    /**
     * Reports true only when the stored readNoticeId equals the request's timestamp. On error it
     * reports false with the error message.
     */
    private void checkIsReadNotice(BridgeRequest request) {
        // Kept final so that the anonymous callback can compare against it.
        final String noticeId = request.getString("timestamp");
        List<String> memberIds = new ArrayList<>();
        // Only the current user's attributes are requested, and only the readNoticeId key.
        memberIds.add(EMClient.getInstance().getCurrentUser());
        List<String> keys = new ArrayList<>();
        keys.add("readNoticeId");
        // The result map is keyed by member id, and each value holds that member's requested
        // attributes.
        EMClient.getInstance().groupManager().asyncFetchGroupMembersAttributes(groupId, memberIds, keys, new EMValueCallBack<Map<String, Map<String, String>>>() {
            @Override
            public void onSuccess(Map<String, Map<String, String>> map) {
                // With no stored value the helper yields an empty string, so any non-empty
                // timestamp reports false.
                boolean isRead = getNoticeTimestamp(map).equals(noticeId);
                imfun.sendResponseToArkui(callbackName, isRead, "");
            }

            @Override
            public void onError(int i, String errorMsg) {
                MyLogger.i("------getGroupExt.onError22------errorMsg="+errorMsg);
                imfun.sendResponseToArkui(callbackName, false, errorMsg);
            }
        });
    }

    /**
     * Walks every returned member and keeps readNoticeId from the last non-empty attribute map;
     * with one requested member, that is the current user's value. Null or empty input returns an
     * empty string.
     */
    private String getNoticeTimestamp(Map<String, Map<String, String>> userAttributesMap){
        String timestamp = "";
        if(userAttributesMap != null && !userAttributesMap.isEmpty()){
            for ( Map.Entry<String, Map<String, String>> entry: userAttributesMap.entrySet()) {
                Map<String, String> userAttributes = entry.getValue();
                if(userAttributes != null && !userAttributes.isEmpty()){
                    timestamp =  userAttributes.get("readNoticeId");
                }
            }
        }
        return timestamp;
    }

    private void muteMember(BridgeRequest request) {
        // Needs a fourth action part: "x.y.muteMember.add" mutes for the request's duration, and
        // any other value unmutes; a three-part action throws here.
        final String action = request.getAction().split("\\.")[3];
        String members = request.getString("members");
        // members is a JSON array string of member ids; an empty list returns before any SDK call,
        // so no response is sent.
        List<String> parsedList = JsonUtils.jsonToList(members);
        if(parsedList.isEmpty()) return;
        if("add".equals(action)){
            EMClient.getInstance().groupManager().asyncMuteGroupMembers(groupId, parsedList, request.getLong("duration"),
                    new EMValueCallBack<EMGroup>() {
                @Override
                public void onSuccess(EMGroup emGroup) {
                    // Mute results carry no payload, unlike the name and nickname handlers, which
                    // echo their value.
                    imfun.sendResponseToArkui(callbackName, true);
                }
                @Override
                public void onError(int code, String error) {
                    imfun.sendResponseToArkui(callbackName, false, error);
                }
            });
        }else{
            // Unmuting takes no duration.
            EMClient.getInstance().groupManager().asyncUnMuteGroupMembers(groupId, parsedList, new EMValueCallBack<EMGroup>() {
                @Override
                public void onSuccess(EMGroup emGroup) {
                    imfun.sendResponseToArkui(callbackName, true);
                }
                @Override
                public void onError(int code, String error) {
                    imfun.sendResponseToArkui(callbackName, false, error);
                }
            });
        }
    }

    private void leaveGroup(BridgeRequest request) {
        // Success carries no payload; a failure returns the SDK error text.
        EMClient.getInstance().groupManager().asyncLeaveGroup(groupId, new EMCallBack() {

            @Override
            public void onSuccess() {
                imfun.sendResponseToArkui(callbackName, true);
            }

            @Override
            public void onError(int code, String e) {
                imfun.sendResponseToArkui(callbackName, false, e);
            }
        });
    }

    private void destroyGroup(BridgeRequest request) {
        EMClient.getInstance().groupManager().asyncDestroyGroup(groupId, new EMCallBack() {

            @Override
            public void onSuccess() {
                imfun.sendResponseToArkui(callbackName, true);
            }

            @Override
            public void onError(int code, String e) {
                imfun.sendResponseToArkui(callbackName, false, e);
            }
        });
    }

    private void updateAllMute(BridgeRequest request){
        // isOn true mutes the whole group and false lifts the mute; both report the literal
        // "success" on success.
        if (request.getBoolean("isOn")) {
            EMClient.getInstance().groupManager().muteAllMembers(groupId,new EMValueCallBack<EMGroup>() {
                @Override
                public void onSuccess(EMGroup emGroup) {
                    imfun.sendResponseToArkui(callbackName, true, "success");
                }
                @Override
                public void onError(int error, String errorMsg) {
                    imfun.sendResponseToArkui(callbackName, false, errorMsg);
                }
            });
        }else{
            // Both branches answer under the same callback name, so the caller can tell them apart
            // only by what it sent.
            EMClient.getInstance().groupManager().unmuteAllMembers(groupId, new EMValueCallBack<EMGroup>() {
                @Override
                public void onSuccess(EMGroup emGroup) {
                    imfun.sendResponseToArkui(callbackName, true, "success");
                }
                @Override
                public void onError(int error, String errorMsg) {
                    imfun.sendResponseToArkui(callbackName, false, errorMsg);
                }
            });
        }
    }

    private void addAdmin(BridgeRequest request){
        // id is the member to promote; removeAdmin below demotes by the same key.
        EMClient.getInstance().groupManager().asyncAddGroupAdmin(groupId,  request.getString("id"), new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                imfun.sendResponseToArkui(callbackName, true, "success");
            }
            @Override
            public void onError(int error, String errorMsg) {
                imfun.sendResponseToArkui(callbackName, false, errorMsg);
            }
        });
    }

    private void removeAdmin(BridgeRequest request){
        EMClient.getInstance().groupManager().asyncRemoveGroupAdmin(groupId,  request.getString("id"), new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                imfun.sendResponseToArkui(callbackName, true, "success");
            }
            @Override
            public void onError(int error, String errorMsg) {
                imfun.sendResponseToArkui(callbackName, false, errorMsg);
            }
        });
    }
}
