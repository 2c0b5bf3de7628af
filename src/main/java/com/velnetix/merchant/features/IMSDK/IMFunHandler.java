/*
 * Connects bridge requests from the UI layer to the Hyphenate chat SDK and sends every result back
 * as an asynchronous push rather than a return value. handleRequest picks a handler from the
 * second segment of the action name, and the handlers call the SDK and report through
 * sendResponseToArkui, which renames internal event keys to the callback names the UI listens for.
 * initIMSDK has to run before anything else: it initializes the client, registers the account when
 * the local flag says it is new, logs in, then installs the shared message listener and fills in
 * the user's missing nickname and avatar. The parsing helpers turn conversations, messages, groups
 * and profiles into JSON strings and store group and user names in sessionMap for notification
 * titles.
 */
package com.velnetix.merchant.features.IMSDK;

import android.app.Activity;
import android.text.TextUtils;

import com.velnetix.merchant.bridge.BridgeClass;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.CommonConst;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.helper.MyDataHelper;
import com.velnetix.merchant.utils.JsonUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one activity and one bridge. Its fields hold the login-time nickname and
 * avatar and the listeners it has registered, so they last across requests.
 */
public class IMFunHandler implements FeatureHandler
{
    /**
     * Created by initMessageListener after a successful login. It stays null until then and goes
     * back to null after a successful logout, and that null check is what stops a second init from
     * registering a duplicate listener.
     */
    private EMMessageListener msgListener;
    /**
     * Non-null only while group change listening is on; groupChangeListener creates it on add and
     * drops it on remove.
     */
    private IMGroupListenerManage groupListenerManage;
    private final BridgeClass bridge;
    private final Activity activity;

    /**
     * Both values come from the last initIMSDK request and stay empty until then. nickName goes on
     * every outgoing message as the "nickName" attribute, and both are written to the server
     * profile only where that field is empty.
     */
    private String nickName = "";
    private String avatarUrl = "";

    /**
     * Maps a session id (user account or group id) to a display name. It is filled by
     * parsingUser_jsonStr and parsingGroup_jsonStr and read by MessageNotifier for notification
     * titles. refreshUiAllSession refills it without clearing it first.
     */
    private Map<String, String> sessionMap = Collections.synchronizedMap(new HashMap<>()); //缓存会话名称

    /**
     * The activity is the context for SDK init, for MyDataHelper's local storage and for
     * MessageNotifier.
     */
    public IMFunHandler(Activity act, BridgeClass br) {
        activity = act;
        bridge = br;
    }

    @Override
    public void destroy() {
        // logout is asynchronous and removes the listener only in its success callback, so the
        // listener is also removed here at once; messages stop reaching this handler even if the
        // logout fails or has not finished yet.
        logout();
        if (msgListener != null) {
            /// 移除消息监听器
            EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        }
    }

    @Override
    public void handleRequest(BridgeRequest request) {
        // The action must contain at least one dot. For example "IMSDK.operSession.pinned" selects
        // "operSession", and operSession and loadAttributes read the third segment themselves.
        String[] arr = request.getAction().split("\\."); //获取功能名称
        String action = arr[1];
        MyLogger.i("---------IMFunHandler.handleRequest-------action=" + action);
        switch (action) {
            case "initIMSDK":
                nickName = request.getString("nickName");
                avatarUrl = request.getString("avatarUrl");
                initIMSDK(request.getString("account"), request.getString("password"));
                break;
            case "logout":
                logout();
                break;
            case "groupChangeListener":
                groupChangeListener(request.getBoolean("isAdd"));
                break;
            case "getHistoryMessage":
                getHistoryMessage(request.getString("sessionId"), request.getLong("timestamp"), request.getInt("pageSize"));
                break;
            case "getSessionAttributes":
                loadAttributes(request);
                break;
            case "operSession":
                operSession(request);
                break;
            case "updateUserInfo":
                // Only the types "nickName" and "avatar" are handled; any other type is ignored
                // and no response is pushed.
                String type = request.getString("type");
                if ("nickName".equals(type)) {
                    updateUserInfo(EMUserInfo.EMUserInfoType.NICKNAME, request.getString("value"));
                }
                else if ("avatar".equals(type)) {
                    updateUserInfo(EMUserInfo.EMUserInfoType.AVATAR_URL, request.getString("value"));
                }
                break;
            case "sendReadAck":
                sendReadAck(request.getBoolean("isMsg"), request.getString("id"));
                break;
            case "searchMsgFromSession":
                searchMsgFromSession(request.getString("id"), request.getString("key"), request.getInt("maxCount"));
                break;
            case "getAllSession":
                refreshUiAllSession(request.getBoolean("isLoadAttribute"));
                break;
            case "sendMessage":
                sendMessage(request);
                break;
            case "getGroupExt":
                getGroupExt(request.getString("groupId"), request.getString("userIds"), request.getString("key"));
                break;
            case "getGroupDetails":
                getGroupDetails(request.getString("groupId"));
                break;
            case "operGroup":
                // A new IMGroupManage is built for every operGroup request and is given this
                // handler.
                IMGroupManage groupManage = new IMGroupManage(this);
                groupManage.processRequest(request);
                break;
            // Unknown action names are dropped silently, so the UI gets no callback for them.
            default:
                break;
        }
    }

    /// 初始化IMSDK
    public void initIMSDK(String account, String password) {
        /// 1、初始化SDK
        EMOptions options = new EMOptions();
        // The delivery and read acks turned on here are what make onMessageDelivered and
        // onMessageRead fire in initMessageListener.
        options.setAppKey(CommonConst.HuanXin_AppKey);
        // 开启送达与已读回执，用于消息状态变化
        options.setRequireAck(true);
        options.setRequireDeliveryAck(true);
        // init runs on every initIMSDK call, and it has to run before any other SDK call in this
        // class.
        EMClient.getInstance().init(activity, options);

        /// 2、登录用户
        String curUser = EMClient.getInstance().getCurrentUser();
        MyLogger.i("---------initIMSDK---curUser=" + curUser + "  len=" + curUser.length());
        // A non-empty current user means the SDK kept an earlier login session. Success is then
        // pushed without logging in, for that stored user whatever account was passed in.
        if (!curUser.isEmpty()) { //已经登录
            MyLogger.i("---------initIMSDK---success--");
            pushInitSuccess();
            return;
        }
        /// 判断是否已经注册
        MyLogger.i("---------initIMSDK---2222--");
        MyDataHelper dataHelper = new MyDataHelper(activity);
        // The local flag decides whether to register first. A failed login clears it again, so the
        // next init goes back through registration.
        boolean has = dataHelper.hasIMAccount(account);
        if (has) { //已注册
            loginIMAccount(account, password);
        } else { //未注册
            checkAndInitAccount(account, password);
        }
    }

    /// 注册，并登录IM账号
    private void checkAndInitAccount(String account, String password) {
        MyLogger.i("---------initAccount---0000--");
        // createAccount blocks, so it runs on a new single-thread executor. The login call and any
        // failure push are also made from that worker thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                MyLogger.i("---------checkAndInitAccount---11111--");
                EMClient.getInstance().createAccount(account, password);
                MyDataHelper dataHelper = new MyDataHelper(activity);
                dataHelper.saveIMAccountFlag(account, true);
                loginIMAccount(account, password);
            }
            catch (HyphenateException e) {
                // The SDK reports an existing account through this exception message. The flag is
                // then saved and login goes ahead exactly as after a successful registration.
                if ("User already exist".equals(e.getMessage())) { //已注册
                    MyLogger.i("---------initAccount---22222--");
                    MyDataHelper dataHelper = new MyDataHelper(activity);
                    dataHelper.saveIMAccountFlag(account, true);
                    loginIMAccount(account, password);
                }
                else { //注册失败
                    MyLogger.i("----------initAccount.exception---err=" + e);
                    // The init result codes are -1 for a failed registration, -2 for a failed
                    // login and 2 for success. For example, a server rejection during registration
                    // pushes initIMSDKResult with (-1, the exception message).
                    sendResponseToArkui("initResult", -1, e.getMessage());
                }
            }
        });
    }

    /// 登录IM账号
    private void loginIMAccount(String account, String password) {
        MyLogger.i("---------login---0000--");
        // Login is asynchronous, and the result is pushed from the SDK callback thread.
        EMClient.getInstance().login(account, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                MyLogger.i("----------loginIMAccount.onSuccess------------");
                pushInitSuccess();
            }

            @Override
            public void onError(int code, String error) {
                MyLogger.i("----------loginIMAccount.onError------------code=" + code + " error=" + error);
                // An error with code 200 or this message is handled as a success, so a repeated
                // init on a live session still reports 2 and sets up the listener.
                if (code == 200 || error.equals("The user is already logged in")) { //用户已经登录
                    pushInitSuccess();
                }
                else { //用户登录失败
                    MyDataHelper dataHelper = new MyDataHelper(activity);
                    // Clearing the flag sends the next init through checkAndInitAccount, which
                    // registers or, on "User already exist", falls back to login.
                    dataHelper.saveIMAccountFlag(account, false);
                    sendResponseToArkui("initResult", -2, error);
                }

            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /// 通知初始化成功
    private void pushInitSuccess() {
        // Reached from three paths: an existing session, a successful login and the
        // already-logged-in error. The order is the result push, then the listener, then the
        // delayed profile check.
        MyLogger.i("---------pushInitSuccess.initSuccess------------CurrentUser=" + EMClient.getInstance().getCurrentUser());
        /// 通知IM初始化成功
        sendResponseToArkui("initResult", 2, "success");
        /// 初始化消息监听器
        initMessageListener();
        //当前用户信息延迟一些再处理
        Timer timer = new Timer();
        // A one-shot Timer runs delayInit about 100 ms later on the timer's own thread, after the
        // success push and the listener setup.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                delayInit();
            }
        },100);
    }

    // 延迟初始化相关项
    private void delayInit() {
        //判断更新当前用户数据
        checkAndSetCurUserInfo();
    }

    /// 检查并设置当前用户昵称，头像
    private void checkAndSetCurUserInfo() {
        // Only the current user's nickname and avatar are requested.
        String[] ids = new String[1];
        ids[0] = EMClient.getInstance().getCurrentUser();
        EMUserInfo.EMUserInfoType[] types = new EMUserInfo.EMUserInfoType[] {
                EMUserInfo.EMUserInfoType.NICKNAME,
                EMUserInfo.EMUserInfoType.AVATAR_URL
        };
        EMClient.getInstance().userInfoManager().fetchUserInfoByAttribute(ids, types, new EMValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> userMap) {
                EMUserInfo userInfo = userMap.get(EMClient.getInstance().getCurrentUser());
                if (userInfo != null) {
                    // Only empty fields are filled in, so a profile that already has a nickname or
                    // avatar keeps it instead of taking the init values.
                    if (userInfo.getNickname().isEmpty()) { //设置当前用户昵称
                        updateUserInfo(EMUserInfo.EMUserInfoType.NICKNAME, nickName);
                    }
                    if (userInfo.getAvatarUrl().isEmpty()) { //设置当前用户头像
                        updateUserInfo(EMUserInfo.EMUserInfoType.AVATAR_URL, avatarUrl);
                    }
                }
                else {
                    // When the map has no entry for the user, or the fetch fails, both fields are
                    // written. updateUserInfo skips empty values, so an init without a nickname
                    // never blanks the server field.
                    updateUserInfo(EMUserInfo.EMUserInfoType.NICKNAME, nickName);
                    updateUserInfo(EMUserInfo.EMUserInfoType.AVATAR_URL, avatarUrl);
                }
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("---------loadSessionUserInfo.onError---------err=" + errorMsg);
                updateUserInfo(EMUserInfo.EMUserInfoType.NICKNAME, nickName);
                updateUserInfo(EMUserInfo.EMUserInfoType.AVATAR_URL, avatarUrl);
            }
        });
    }

    /// 更新当前用户属性（昵称或头像）
    private void updateUserInfo(EMUserInfo.EMUserInfoType type, String value) {
        String curUser = EMClient.getInstance().getCurrentUser();
        // Nothing is sent when no user is logged in or the value is empty; both checks expect
        // non-null strings.
        if (curUser.isEmpty() || value.isEmpty()) {
            return;
        }
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(type, value, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                // After a successful profile update the current account is recorded through
                // MyDataHelper.setIMUserInfo; errors are only logged.
                MyDataHelper dataHelper = new MyDataHelper(activity);
                dataHelper.setIMUserInfo(EMClient.getInstance().getCurrentUser());
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("---------updateUserInfo.onError-------error=" + errorMsg);
            }
        });
    }

    /// 初始化消息监听器
    private void initMessageListener() {
        MyLogger.i("----------initMessageListener------------");
        // Returning early keeps the SDK holding a single listener across repeated inits, until
        // logout or destroy removes it.
        if (msgListener != null) {
            return;
        }
        msgListener = new EMMessageListener() {
            /// 收到新的消息
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                MyLogger.i("----------initMessageListener.onMessageReceived-----------messages=" + messages);
                // A batch is converted once and pushed as one JSON array. The notifier gets the
                // raw messages and sessionMap, so titles show only the names loaded by earlier
                // attribute requests.
                String msgsStr = parsingMessage_jsonStr(messages);
                sendResponseToArkui("newMessageReceived", msgsStr);
                //发送系统通知
                new MessageNotifier(activity).newMessages(messages, sessionMap);
            }

            /// 本地消息发送到对方成功
            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
                // Only the first message of the batch is logged, which expects the SDK to deliver
                // a non-empty list.
                MyLogger.i("----------onMessageDelivered-----msgId=" + messages.get(0).getMsgId()
                        + " isAcked=" + messages.get(0).isAcked() + " isUnread=" + messages.get(0).isUnread());
                // Status 3 (delivered) and status 4 (read) carry every message id in the batch.
                pushMsgStatusUpdate(3, messages, "");
            }

            /// 对方消息已读
            @Override
            public void onMessageRead(List<EMMessage> messages) {
                MyLogger.i("----------onMessageRead-----msgId=" + messages.get(0).getMsgId()
                        + " isAcked=" + messages.get(0).isAcked() + " isUnread=" + messages.get(0).isUnread());
                pushMsgStatusUpdate(4, messages, "");
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(msgListener);
    }

    /// 推送消息更新状态
    /// status -> 1 发送成功, 2 发送失败, 3 已发送(对方已收到), 4 对方已读
    private void pushMsgStatusUpdate(int status, List<EMMessage> messages, String oldMsgId) {
        // Takes either a message list or one id string, and the list wins when it is non-null. For
        // example, ids "a" and "b" with status 3 push (3, "[\"a\",\"b\"]"); a null list with an
        // empty id pushes an empty array.
        JSONArray msgIds = new JSONArray();
        if (messages != null) {
            for (EMMessage message : messages) {
                msgIds.put(message.getMsgId());
            }
        }
        else if (!oldMsgId.isEmpty()) {
            msgIds.put(oldMsgId);
        }
        sendResponseToArkui("msgStatusUpdate", status, msgIds.toString());
    }

    // 发送消息
    public void sendMessage(BridgeRequest request) {
        // tmpMsgId is the UI's placeholder id. It is used only to pair the status push with the
        // SDK's own message id.
        String tmpMsgId = request.getString("id");
        String type = request.getString("type");
        String sessionId = request.getString("sessionId");
        String chatType = request.getString("chatType");
        String content = request.getString("content");
        String event = request.getString("event");
        MyLogger.i("----------sendMessage.1111------------chatType=" + chatType);
        EMMessage eMsg;
        // text, image, video, custom
        if ("image".equals(type)) { // 发送图片
            // For image messages, content is taken as the local file path.
            eMsg = EMMessage.createImageSendMessage(content, false, sessionId);
        }
        else if ("video".equals(type)) { // 发送视频
            // For video, content is the file path, and thumbUri and duration come from the
            // request.
            eMsg = EMMessage.createVideoSendMessage(content, request.getString("thumbUri"), request.getInt("duration"), sessionId);
        }
        else if ("custom".equals(type)) { // 发送自定义消息
            eMsg = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
            EMCustomMessageBody customBody = new EMCustomMessageBody(event); // 自定义事件
            // The "params" request field is a JSON object string whose entries become the custom
            // body's key-value params.
            Map<String, String> dicParams = JsonUtils.jsonToMap(request.getString("params"));
            customBody.setParams(dicParams);
            eMsg.addBody(customBody);
            eMsg.setTo(sessionId);
            // A group "groupNotify" can name its recipients as a comma-separated "receives" param;
            // for example "u1,u2" limits delivery to u1 and u2. When the param is missing or empty
            // the message goes to the whole group.
            if ("GroupChat".equals(chatType) && "groupNotify".equals(event)) { // 群动态
                String receives = dicParams.get("receives");
                if (receives != null && !receives.isEmpty()) {
                    eMsg.setReceiverList(JsonUtils.arrayToList(receives.split(",")));
                }
            }
        }
        else { // 发送文字
            // Every other type, including unknown ones, is sent as text with content as the body.
            eMsg = EMMessage.createTextSendMessage(content, sessionId);
        }
        /// 额外消息数据
        eMsg.setAttribute("nickName", nickName); // 当前发消息用户昵称
        // Any chatType other than "GroupChat", null included, is sent as a single chat.
        if ("GroupChat".equals(chatType)) {
            eMsg.setChatType(EMMessage.ChatType.GroupChat); // 设置类型为群聊
        }
        else {
            eMsg.setChatType(EMMessage.ChatType.Chat); // 设置类型为单聊
        }

        // The callback is set before sendMessage so that both outcomes reach the UI as status 1 or
        // 2.
        eMsg.setMessageStatusCallback(new EMCallBack() {
            // 消息发送成功
            @Override
            public void onSuccess() {
                MyLogger.i("----------sendMessage.onSuccess------------getMsgId="
                        + eMsg.getMsgId() + " getMsgTime=" + eMsg.getMsgTime());
                // The push carries the caller's temporary id joined to the SDK id with "_", on
                // success and on failure. For example, request id "local-7" and SDK id "987" give
                // ["local-7_987"], so the UI can swap its placeholder or mark it failed.
                pushMsgStatusUpdate(1, null, tmpMsgId + "_" + eMsg.getMsgId());
            }

            // 消息发送失败
            @Override
            public void onError(int code, String error) {
                MyLogger.i("----------sendMessage.onError------------code=" + code + " error=" + error);
                pushMsgStatusUpdate(2, null, tmpMsgId + "_" + eMsg.getMsgId());
            }

            // 消息发送进度
            @Override
            public void onProgress(int progress, String status) {
                MyLogger.i("----------sendMessage.onProgress------------progress=" + progress + " status=" + status);
            }
        });
        // Sending is asynchronous; the method returns before the callback fires.
        EMClient.getInstance().chatManager().sendMessage(eMsg);
    }

    /// 发送已读回执
    public void sendReadAck(boolean isMsg, String id) {
        // isMsg picks between one message id and a whole conversation id.
        if (isMsg) {
            sendMessageReadAck(id);
        }
        else {
            sendSessionReadAck(id);
        }
    }

    /// 发送会话已读回执
    private void sendSessionReadAck(String sessionId) {
        MyLogger.i("----------sendSessionReadAck---------conversationId=" + sessionId);
        // No receipt is sent for a conversation the SDK does not know.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(sessionId);
        if (conversation == null) {
            return ;
        }
        // The peer is told the whole conversation is read, and the local messages are marked read.
        try {
            EMClient.getInstance().chatManager().ackConversationRead(sessionId);
        }
        catch (HyphenateException e) {
            e.printStackTrace();
        }
        conversation.markAllMessagesAsRead();
    }

    /// 发送指定消息已读回执
    private void sendMessageReadAck(String msgId) {
        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
        if (message == null) {
            return ;
        }
        // Receipts go only for received single-chat messages that have not been acked yet, so the
        // user's own messages and group messages never trigger one here.
        if (message.direct() == EMMessage.Direct.RECEIVE //接收到的消息
                && !message.isAcked() //消息没有发送过已读回执
                && message.getChatType() == EMMessage.ChatType.Chat) { // 单聊消息
            EMMessage.Type msgType = message.getType();
            // Video, voice and file messages return here without a read ack.
            if (msgType == EMMessage.Type.VIDEO || msgType == EMMessage.Type.VOICE || msgType == EMMessage.Type.FILE) {
                return ;
            }
            try {
                EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
            }
            catch (HyphenateException e) {
                e.printStackTrace();
            }
        }
    }

    /// 推送新消息
    private void pushNewMessageToUI(EMMessage newMessage) {
        // Pushes one message on the same event the listener uses; a failed conversion still
        // pushes, as an empty array.
        JSONArray messages = new JSONArray();
        JSONObject msg = buildMessageObj(newMessage);
        if (msg != null) {
            messages.put(msg);
        }
        sendResponseToArkui("newMessageReceived", messages.toString());
    }

    // 获取历史消息
    public void getHistoryMessage(String sessionId, long endTime, int pageSize) {
        MyLogger.i("---------getHistoryMessage-----conversationId=" + sessionId + " timestamp=" + endTime + " pageSize=" + pageSize);
        // An endTime of zero or below means now. The local database is then searched from time 0
        // to endTime for at most pageSize messages, so a caller can move back by passing an
        // earlier timestamp.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(sessionId);
        // A session with no local conversation yet has no history.
        List<EMMessage> messages = conversation == null ? new ArrayList<>() : conversation.searchMsgFromDB(0, endTime, pageSize);
        sendResponseToArkui("getHistoryMsgResult", parsingMessage_jsonStr(messages));
    }
    // 刷新通知会话列表
    public void refreshUiAllSession(boolean isLoadAttribute) {
        // Makes two pushes in order, the sorted session list and then the total unread count.
        List<EMConversation> sessions = EMClient.getInstance().chatManager().getAllConversationsBySort();
        String sessions_jsonStr = parsingSession_jsonStr(sessions);
        MyLogger.i("---------getAllSession-----sessions_jsonStr=" + sessions_jsonStr);
        sendResponseToArkui("sessionsResult", sessions_jsonStr);
        /// 通知未读消息数
        int count = EMClient.getInstance().chatManager().getUnreadMessageCount();
        sendResponseToArkui("unreadMessageCount", count);

        // Attribute loading is asynchronous, so user and group names arrive as separate later
        // events and add to sessionMap without clearing it.
        if (isLoadAttribute) { //加载用户属性
            //用户信息
            loadUsersAttribute();
            /// 群组信息
            loadGroupsAttribute();
        }
    }

    /// 注销
    private void logout() {
        MyLogger.i("---------logout---------");
        String curUser = EMClient.getInstance().getCurrentUser();
        MyLogger.i("---------logout----curUser-----" + curUser);
        // Nothing happens when no user is logged in, and no response is pushed either way.
        if (!curUser.isEmpty()) {
            EMClient.getInstance().logout(true, new EMCallBack() {
                @Override
                public void onSuccess() {
                    MyLogger.i("---------logout----onSuccess-----");
                    // The listener is removed and nulled only here, which lets a later
                    // initMessageListener register a fresh one.
                    if (msgListener != null) {
                        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
                    }
                    msgListener = null;
                }

                @Override
                public void onError(int err, String errorMsg) {
                    MyLogger.i("---------logout--onError-------s" + errorMsg);
                }
            });
        }
    }

    /// 操作会话
    private void operSession(BridgeRequest request) {
        // The third segment names the operation; for example "IMSDK.operSession.delete" gives
        // "delete", and an action with only two segments throws here.
        String operName = request.getAction().split("\\.")[2];
        String sessionId = request.getString("id");
        // The returned conversation is not used.
        EMClient.getInstance().chatManager().getConversation(sessionId);
        // markRead pushes no response.
        if ("markRead".equals(operName)) {
            // 不做处理
        }
        else if ("pinned".equals(operName)) {
            // The pin result is pushed as ("pinned", success flag, "success" or the SDK error
            // text).
            EMClient.getInstance().chatManager().asyncPinConversation(sessionId, request.getBoolean("isOn"), new EMCallBack() {
                @Override
                public void onSuccess() {
                    sendResponseToArkui("operSession", "pinned", true, "success");
                }

                @Override
                public void onError(int code, String error) {
                    sendResponseToArkui("operSession", "pinned", false, error);
                }
            });
        }else if ("delete".equals(operName)) {
            //删除会话及消息
            EMClient.getInstance().chatManager().deleteConversation(sessionId, true);
            //返回操作成功
            sendResponseToArkui("operSession", "delete", true, "success");
        }
    }

    /// 加载属性
    private void loadAttributes(BridgeRequest request) {
        // The third segment picks "user" or "group"; any other value only clears the cache.
        String type = request.getAction().split("\\.")[2];
        MyLogger.i("-----loadAttributes-----action=" + type);
        // Clearing first means sessionMap then holds only the names from this load.
        sessionMap.clear();
        if ("user".equals(type)) { //用户信息
            loadUsersAttribute();
        }
        else if ("group".equals(type)) { //群信息
            loadGroupsAttribute();
        }
    }

    /// 加载多个群属性
    private void loadGroupsAttribute() {
        // Groups cached locally are used first; the server is asked only when the local list is
        // empty.
        List<EMGroup> groups = EMClient.getInstance().groupManager().getAllGroups();
        if (!groups.isEmpty()) {
            String group_jsonStr = parsingGroup_jsonStr(groups);
            sendResponseToArkui("attributeGroups", group_jsonStr);
        }
        else { //从服务器获取
            loadGroupsAttributeFromServer();
        }
    }

    /// 从服务器获取群属性
    private void loadGroupsAttributeFromServer() {
        // Only the first page of 20 joined groups is requested, so this path reports at most 20
        // groups. Errors are only logged.
        EMClient.getInstance().groupManager().asyncGetJoinedGroupsFromServer(0, 20, true, true, new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onSuccess(List<EMGroup> list) {
                String group_jsonStr = parsingGroup_jsonStr(list);
                sendResponseToArkui("attributeGroups", group_jsonStr);
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("---------loadUserAllGroupsFromServer.onError---------err=" + errorMsg);
            }
        });
    }

    /// 获取单聊会话的用户属性
    private void loadUsersAttribute() {
        MyLogger.i("---------loadUsersAttribute.000---------");
        //获取全部会话
        List<EMConversation> allConversations = EMClient.getInstance().chatManager().getAllConversationsBySort();
        //过滤群聊
        List<String> userIds = new ArrayList<>();
        // Only single-chat conversations are kept, since their ids are user accounts whose
        // profiles can be fetched.
        for (EMConversation conversation : allConversations) {
            if (conversation.getType() == EMConversation.EMConversationType.Chat) { //单聊
                userIds.add(conversation.conversationId());
            }
        }
        MyLogger.i("---------loadUsersAttribute.1111---------userIds.isEmpty()=" + userIds.isEmpty());
        // With no single chats the method returns without any attributeUsers push.
        if (userIds.isEmpty()) { //没有单聊会话
            return ;
        }
        MyLogger.i("---------loadUsersAttribute.1111---------userIds=" + userIds.toString());
        String[] ids = userIds.toArray(new String[userIds.size()]);
        EMUserInfo.EMUserInfoType[] types = new EMUserInfo.EMUserInfoType[] {
                EMUserInfo.EMUserInfoType.NICKNAME,
                EMUserInfo.EMUserInfoType.AVATAR_URL
        };
        EMClient.getInstance().userInfoManager().fetchUserInfoByAttribute(ids, types, new EMValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> userMap) {
                // parsingUser_jsonStr also stores each nickname in sessionMap before the push.
                String users_jsonStr = parsingUser_jsonStr(userMap);
                MyLogger.i("---------loadSessionUserInfo.onSuccess---------users_jsonStr=" + users_jsonStr);
                sendResponseToArkui("attributeUsers", users_jsonStr);
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("---------loadSessionUserInfo.onError---------err=" + errorMsg);
            }
        });
    }

    /// 获取群详情
    private void getGroupDetails(String groupId) {
        MyLogger.i("---------getGroupDetails.1111111111---------groupId=" + groupId);
        // The details are parsed inside the callback, so the blocking announcement and member
        // fetches in parsingGroupDetails_jsonStr run on the SDK callback thread.
        EMClient.getInstance().groupManager().asyncGetGroupFromServer(groupId, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup group) {
                String group_jsStr = parsingGroupDetails_jsonStr(group);
                MyLogger.i("---------getGroupDetails.onSuccess---------group_jsStr=" + group_jsStr);
                sendResponseToArkui("groupDetails", group_jsStr);
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("---------getGroupDetails.onError---------err=" + errorMsg);
            }
        });
    }

    /// 获取群员信息扩展
    private void getGroupExt(String groupId, String userIds, String key) {
        // userIds is a JSON array string and key is a single attribute key. parsingGroupExt_jsonStr
        // reads only "nickName", so any other key yields a null nickName for each member.
        List<String> users = JsonUtils.jsonToList(userIds); //群成员
        // Only one attribute key is requested per call.
        List<String> keys = new ArrayList<>(); //自定义key
        keys.add(key);
        EMClient.getInstance().groupManager().asyncFetchGroupMembersAttributes(groupId, users, keys, new EMValueCallBack<Map<String, Map<String, String>>>() {
            @Override
            public void onSuccess(Map<String, Map<String, String>> map) {
                String users_jsonStr = parsingGroupExt_jsonStr(map);
                sendResponseToArkui("groupExt", users_jsonStr);
            }

            @Override
            public void onError(int err, String errorMsg) {
                MyLogger.i("------getGroupExt.onError11------errorMsg=" + errorMsg);
            }
        });
    }

    /// 群组监听
    private void groupChangeListener(boolean isAdd) {
        // Repeated adds keep the first manager, and a remove with none active does nothing.
        if (isAdd) {
            if (groupListenerManage == null) {
                groupListenerManage = new IMGroupListenerManage(this);
                groupListenerManage.addListener();
            }
        }
        else {
            if (groupListenerManage != null) {
                groupListenerManage.removeListener();
                groupListenerManage = null;
            }
        }
    }

    /// 搜索消息
    private void searchMsgFromSession(String sessionId, String key, int count) {
        // Searches the local database by keyword; a missing conversation gives an empty array push
        // rather than an error.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(sessionId);
        List<EMMessage> messages = conversation == null ? new ArrayList<>()
                : conversation.searchMsgFromDB(key, -1, count, null, EMConversation.EMSearchDirection.UP);
        sendResponseToArkui("searchMsgFromSession", parsingMessage_jsonStr(messages));
    }


//-------------------------------------------- 数据解析 --------------------------------------------//
    /// 获取群详情 json格式
    public String parsingGroupDetails_jsonStr(EMGroup group) {
        // Makes blocking SDK calls for the announcement and the member pages, so it has to run off
        // the UI thread. On an exception it returns the fields put so far instead of failing.
        JSONObject group_json = new JSONObject();
        try {
            group_json.put("id", group.getGroupId());
            group_json.put("name", group.getGroupName());
            group_json.put("description", group.getDescription());
            //公告
            String notice = EMClient.getInstance().groupManager().fetchGroupAnnouncement(group.getGroupId());
            // The announcement is included only when it parses as a JSON object; plain text or an
            // empty value gives "".
            if (notice.isEmpty()) {
                group_json.put("notice", "");
            }
            else if (JsonUtils.isValidJsonObject(notice)) {
                group_json.put("notice", new JSONObject(notice));
            }
            else {
                group_json.put("notice", "");
            }
            group_json.put("memberCount", group.getMemberCount());
            group_json.put("isMsgBlocked", group.isMsgBlocked());
            group_json.put("isAllMemberMuted", group.isAllMemberMuted());
            if (group.getExtension().isEmpty()) {
                // An empty extension is replaced by a default object; the org.json parser accepts
                // unquoted keys and single-quoted strings.
                group_json.put("extObj", new JSONObject("{shopId: 0,shopName:''}"));
            }
            else {
                group_json.put("extObj", new JSONObject(group.getExtension()));
            }
            group_json.put("maxUserCount", group.getMaxUserCount());
            group_json.put("owner", group.getOwner());

            //管理员
            group_json.put("admins", new JSONArray(group.getAdminList()));
            //成员，分页多次请求
            List<String> allMembers = new ArrayList<>();
            EMCursorResult<String> result = null;
            // Pages are fetched 20 at a time, starting with an empty cursor, until the cursor is
            // empty or a page comes back short. For example, 45 members come as pages of 20, 20
            // and 5, and the loop stops after the third.
            do {
                result = EMClient.getInstance().groupManager().fetchGroupMembers(group.getGroupId(),
                        result != null ? result.getCursor() : "", 20);
                allMembers.addAll(result.getData());
            } while (!TextUtils.isEmpty(result.getCursor()) && result.getData().size() == 20);
            // Admins and the owner are appended after the paged members so that the list includes
            // them.
            allMembers.addAll(group.getAdminList());
            allMembers.add(group.getOwner());
            group_json.put("members", new JSONArray(allMembers));

        } catch (JSONException e) {
            MyLogger.i("-----------parsingGroupDetails_jsonStr--111--catch.err---" + e.getMessage());
        } catch (HyphenateException e) {
            MyLogger.i("-----------parsingGroupDetails_jsonStr--2222--catch.err---" + e.getMessage());
        }

        return group_json.toString();
    }

    // 解析 消息数据->json格式
    private JSONObject buildMessageObj(EMMessage message) {
        // Returns null on a JSON error, and callers skip null entries instead of failing the
        // batch.
        try {
            JSONObject msg_json = new JSONObject();
            msg_json.put("id", message.getMsgId());
            msg_json.put("from", message.getFrom());
            msg_json.put("to", message.getTo()); // 发送给谁
            //用户头像
            if (!message.ext().isEmpty() && message.ext().containsKey("avatarurl")) {
                msg_json.put("avatarUrl", message.ext().get("avatarurl").toString());
            }

            msg_json.put("timestamp", message.getMsgTime());
            msg_json.put("status", message.status());
            msg_json.put("isUnread", message.isUnread());
            msg_json.put("isAcked", message.isAcked());
            msg_json.put("isDelivered", message.isDelivered());
            //扩展数据
            msg_json.put("nickName", message.getStringAttribute("nickName", ""));
            MyLogger.i("-------------buildMessageObj----isDelivered=" + message.isDelivered() + " getMsgId=" + message.getMsgId());
            msg_json.put("isSender", message.direct() == EMMessage.Direct.SEND);
            EMMessageBody body = message.getBody();

            // The file body check comes after image, voice and video because those SDK bodies
            // extend EMFileMessageBody and would otherwise be labelled "file".
            if (body instanceof EMTextMessageBody) { // 文本消息
                msg_json.put("type", "text");
                msg_json.put("content", ((EMTextMessageBody) body).getMessage());
            }
            else if (body instanceof EMVoiceMessageBody) { // 语音消息
                EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) body;
                msg_json.put("type", "voice");
                msg_json.put("content", voiceBody.getRemoteUrl()); // 语音URL
                msg_json.put("remoteUrl", voiceBody.getRemoteUrl());
                msg_json.put("localUri", voiceBody.getLocalUri());
                msg_json.put("duration", voiceBody.getLength()); // 语音时长
            }
            else if (body instanceof EMImageMessageBody) { // 图片消息
                EMImageMessageBody imageBody = (EMImageMessageBody) body;
                msg_json.put("type", "image");
                msg_json.put("content", imageBody.getRemoteUrl()); // 图片URL
                msg_json.put("remoteUrl", imageBody.getRemoteUrl()); // 图片URL
                msg_json.put("localUri", imageBody.getLocalUri()); // 本地图片缓存
                // 缩略图和尺寸信息
                msg_json.put("thumbnail", imageBody.getThumbnailUrl());
                msg_json.put("width", imageBody.getWidth());
                msg_json.put("height", imageBody.getHeight());
                msg_json.put("fileSize", imageBody.getFileSize());
            }
            else if (body instanceof EMVideoMessageBody) { // 视频消息
                EMVideoMessageBody videoBody = (EMVideoMessageBody) body;
                msg_json.put("type", "video");
                msg_json.put("content", videoBody.getRemoteUrl());
                msg_json.put("remoteUrl", videoBody.getRemoteUrl());
                msg_json.put("localUri", videoBody.getLocalUri());
                msg_json.put("duration", videoBody.getDuration()); // 视频时长
                msg_json.put("thumbnail", videoBody.getThumbnailUrl());
                msg_json.put("width", videoBody.getThumbnailWidth()); // 缩略图宽
                msg_json.put("height", videoBody.getThumbnailHeight());
                msg_json.put("fileSize", videoBody.getVideoFileLength());
            }
            else if (body instanceof EMFileMessageBody) { // 文件消息
                EMFileMessageBody fileBody = (EMFileMessageBody) body;
                msg_json.put("type", "file");
                msg_json.put("content", fileBody.getFileName());
                msg_json.put("remoteUrl", fileBody.getRemoteUrl());
                msg_json.put("localUri", fileBody.getLocalUri()); // 本地文件路径
            }
            else if (body instanceof EMCmdMessageBody) { // 命令消息
                EMCmdMessageBody cmdBody = (EMCmdMessageBody) body;
                msg_json.put("type", "cmd");
                msg_json.put("content", cmdBody.action());
            }
            else if (body instanceof EMCustomMessageBody) { // 自定义消息
                EMCustomMessageBody customBody = (EMCustomMessageBody) body;
                msg_json.put("type", "custom");
                msg_json.put("content", "");
                msg_json.put("event", customBody.event());
                // params is sent as a JSON string inside the object, so the UI has to parse it a
                // second time.
                msg_json.put("params", new JSONObject(customBody.getParams()).toString());
                MyLogger.i("-------------buildMessageObj---params=" + new JSONObject(customBody.getParams()).toString());
            }
            else {
                // Unknown bodies carry a type but no content field.
                msg_json.put("type", "unknown");
            }

            return msg_json;

        } catch (JSONException e) {
            MyLogger.i("-------------buildMessageObj---catch----err=" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Messages that fail to convert are left out, and an empty list gives "[]".
     */
    private String parsingMessage_jsonStr(List<EMMessage> list) {
        JSONArray array = new JSONArray();
        for (EMMessage message : list) {
            JSONObject item = buildMessageObj(message);
            if (item != null) {
                array.put(item);
            }
        }
        return array.toString();
    }

    // 解析 会话数据->json格式
    private String parsingSession_jsonStr(List<EMConversation> list) {
        // Builds one item per conversation in the order given. Any JSONException throws away the
        // whole list and returns "[]".
        try {
            JSONArray array = new JSONArray();
            for (EMConversation conversation : list) {
                //是否为群聊
                boolean isGroupChat = (conversation.getType() == EMConversation.EMConversationType.GroupChat);
                JSONObject item = new JSONObject();
                //会话ID可能是用户ID/群组ID
                item.put("sessionId", conversation.conversationId());
                //会话类型
                item.put("type", conversation.getType().name()); // "Chat" "GroupChat"
                //未读数
                item.put("unreadCount", conversation.getUnreadMsgCount());
                //是否置顶
                item.put("isPinned", conversation.isPinned());
                //最后消息
                EMMessage lastMsg = conversation.getLastMessage();
                // Conversations without a last message have no timestamp or lastMessage keys.
                if (lastMsg != null) {
                    item.put("timestamp", lastMsg.getMsgTime());
                    String nickName = "";
                    // Only group chats get a sender prefix: "你: " for the user's own messages,
                    // otherwise the stored nickname. For example, text "hi" from "Ann" becomes
                    // "Ann: hi", and no prefix is added when the nickname is empty.
                    if (isGroupChat) {
                        if (lastMsg.direct() == EMMessage.Direct.SEND) {
                            nickName = "你: ";
                        }
                        else {
                            nickName = lastMsg.getStringAttribute("nickName", "");
                            if (!nickName.isEmpty()) {
                                nickName = nickName + ": ";
                            }
                        }
                    }
                    EMMessageBody body = lastMsg.getBody();
                    if (body instanceof EMTextMessageBody) {
                        item.put("lastMessage", nickName + ((EMTextMessageBody) body).getMessage());
                    }
                    else if (body instanceof EMVoiceMessageBody) {
                        item.put("lastMessage", nickName + "[语音]");
                    }
                    else if (body instanceof EMImageMessageBody) {
                        item.put("lastMessage", nickName + "[图片]");
                    }
                    else if (body instanceof EMVideoMessageBody) {
                        item.put("lastMessage", nickName + "[视频]");
                    }
                    else if (body instanceof EMFileMessageBody) {
                        item.put("lastMessage", nickName + "[文件]");
                    }
                    else if (body instanceof EMCustomMessageBody) {
                        EMCustomMessageBody cmBody = (EMCustomMessageBody) body;
                        String event = cmBody.event();
                        // Payment events build their own text from the "amount" param with no
                        // sender prefix; for example amount "12.5" gives "收到付款12.5元". Other custom
                        // events, and command messages, leave lastMessage unset.
                        if ("paymentNotify".equals(event) || "scan_pay".equals(event)) {
                            item.put("lastMessage", "收到付款" + cmBody.getParams().get("amount") + "元");
                        }
                        else if ("groupNotify".equals(event)) {
                            item.put("lastMessage", "[群动态]");
                        }
                    }
                }

                array.put(item);
            }
            return array.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    /// 解析 群列表->json格式，并缓存群名称
    private String parsingGroup_jsonStr(List<EMGroup> groups) {
        JSONArray array = new JSONArray();
        try {
            for (EMGroup group : groups) {
                JSONObject item = new JSONObject();
                // The name is cached before any JSON is built, so a later JSON error still leaves
                // the names cached so far.
                sessionMap.put(group.getGroupId(), group.getGroupName());
                //群ID
                item.put("id", group.getGroupId());
                //群名称
                item.put("name", group.getGroupName());
                //permissionType
                item.put("role", group.getGroupPermissionType());

                array.put(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /// 解析 用户信息->json格式，并缓存用户昵称
    private String parsingUser_jsonStr(Map<String, EMUserInfo> userMap) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, EMUserInfo> entry : userMap.entrySet()) {
                String account = entry.getKey();
                EMUserInfo info = entry.getValue();
                JSONObject item = new JSONObject();
                // Empty nicknames are cached too, and a repeat call overwrites the earlier name
                // for the same account.
                sessionMap.put(account, info.getNickname());
                item.put("id", account);
                item.put("nickName", info.getNickname());
                item.put("avatarUrl", info.getAvatarUrl());

                array.put(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /// 解析 群成员属性->json格式
    private String parsingGroupExt_jsonStr(Map<String, Map<String, String>> list) {
        JSONArray array = new JSONArray();
        // A null or empty map short-circuits to an empty array.
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        try {
            for (Map.Entry<String, Map<String, String>> entry : list.entrySet()) {
                String account = entry.getKey();
                Map<String, String> usr = entry.getValue();
                // Members with no attribute map are skipped, not written as empty entries.
                if (usr == null) {
                    continue;
                }
                String nickName = usr.get("nickName");
                JSONObject item = new JSONObject();
                item.put("id", account);
                // A missing key becomes JSON null, so every listed member still appears with a
                // nickName field.
                item.put("nickName", nickName == null ? JSONObject.NULL : nickName);

                array.put(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * The arguments are packed by bridge.buildParams before the name lookup. Keys not in the table
     * are sent unchanged, for example "msgStatusUpdate" becomes "onMessageStatusUpdate" while an
     * unlisted name passes through as given.
     */
    public void sendResponseToArkui(String action, Object... args) {
        Object[] params = bridge.buildParams(args);
        switch (action) {
            case "initResult": action = "initIMSDKResult"; break;
            case "newMessageReceived": action = "onNewMessageReceived"; break;
            case "getHistoryMsgResult": action = "onHistoryMessageReceived"; break;
            case "onGroupChangeListener": action = "onGroupChangeListener"; break;
            case "sessionsResult": action = "onSessionRefresh"; break;
            case "operSession": action = "onOperSession"; break;
            case "operGroup": action = "onOperGroup"; break;
            case "userAllGroups": action = "onUserAllGroups"; break;
            case "groupExt": action = "onGetGroupExt"; break;
            case "groupDetails": action = "onGroupDetails"; break;
            case "searchMsgFromSession": action = "onSearchMsgFromSession"; break;
            case "unreadMessageCount": action = "onUnreadMessageCount"; break;
            case "attributeUsers": action = "onAttributeUsers"; break;
            case "attributeGroups": action = "onAttributeGroups"; break;
            case "msgStatusUpdate": action = "onMessageStatusUpdate"; break;

            default:
                break;
        }
        bridge.sendResponseToArkui(action, params);
    }
}
