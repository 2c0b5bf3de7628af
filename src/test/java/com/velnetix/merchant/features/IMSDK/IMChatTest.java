/*
 * Robolectric tests for the chat side of the IM bridge. Tests make accounts on the shared server,
 * log the app in through initIMSDK, send page calls, and check the replies the app sends back. The
 * other parties act through server calls such as sendText, sendPayment and readMessage. Their
 * effects are read from awaited replies or from Android shadows for speech and notifications.
 * profileSeenBy swaps the logged-in account, so tests call it only after the profile under test
 * has been set.
 */
package com.velnetix.merchant.features.IMSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.velnetix.merchant.features.media.voice.TTSPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IMChatTest extends IMBase {

    /** What the viewer's page learns of user's profile from their single chat. */
    private JSONObject profileSeenBy(String viewer, String user) throws Exception {
        // A message from user opens a single-chat session on viewer's side, and
        // getSessionAttributes.user reads user's profile from that session. The logout and login
        // switch the app over to viewer.
        server.sendText(user, viewer, "hi");
        logout();
        login(viewer);
        app.call("IMSDK.getSessionAttributes.user", "{}");
        return list("onAttributeUsers").getJSONObject(0);
    }

    @Test
    public void initIMSDKRegistersLogsInAndFillsOnlyAnEmptyProfile() throws Exception {
        user("t22b");
        assertEquals(2, init("t22a", "pw", "Ann"));
        app.settle();
        logout();
        // The second init still succeeds, but the later check still finds "Ann", not "Other": a
        // profile that is already set stays as it was.
        assertEquals(2, init("t22a", "pw", "Other"));
        app.settle();
        JSONObject ann = profileSeenBy("t22b", "t22a");
        assertEquals("Ann", ann.getString("nickName"));
        assertEquals("Ann.png", ann.getString("avatarUrl"));
    }

    @Test
    public void initIMSDKReportsRegistrationAndLoginFailures() throws Exception {
        user("t22x");
        // An empty account name fails registration with -1, and a wrong password on an existing
        // account fails login with -2.
        assertEquals(-1, init("", "pw", ""));
        assertEquals(-2, init("t22x", "bad", ""));
    }

    @Test
    public void logoutEndsTheLoginAndTheMessages() throws Exception {
        user("t23a");
        user("t23b");
        login("t23a");
        // While a login stands, init with a bad password still answers 2; after logout the same
        // call answers -2.
        assertEquals(2, init("t23a", "bad", ""));
        logout();
        server.sendText("t23b", "t23a", "anyone?");
        app.settle();
        // Only replies not yet taken by await are in app.replies, so this checks that nothing was
        // pushed for the message sent after logout.
        assertFalse(app.replies.stream().anyMatch(r -> r.getMethodName().equals("onNewMessageReceived")));
        assertEquals(-2, init("t23a", "bad", ""));
    }

    @Test
    public void sendMessageReportsTheTemporaryAndTheServerId() throws Exception {
        user("t24a");
        user("t24b");
        login("t24a");
        call("IMSDK.sendMessage", "id", "tmp1", "type", "text", "sessionId", "t24b", "chatType", "Chat", "content", "hello");
        Object[] sent = app.await("onMessageStatusUpdate");
        // Status 1 comes with a JSON array holding "tmp1_" joined to the server id, which is read
        // back from the newest history entry.
        assertEquals(1, sent[0]);
        String id = history("t24b", 0, 1).getJSONObject(0).getString("id");
        assertEquals("[\"tmp1_" + id + "\"]", sent[1]);
        // Taking this reply keeps the next await for the same name from matching it instead of the
        // failed send.
        app.await("onMessageStatusUpdate"); // delivered

        // Sending to an account that was never created gives status 2, and the temporary id still
        // comes first.
        call("IMSDK.sendMessage", "id", "tmp2", "type", "text", "sessionId", "t24nobody", "chatType", "Chat", "content", "x");
        Object[] failed = app.await("onMessageStatusUpdate");
        assertEquals(2, failed[0]);
        assertTrue(((String) failed[1]).startsWith("[\"tmp2_"));
    }

    @Test
    public void groupDynamicsReachOnlyTheListedReceivers() throws Exception {
        // t24o owns the group; t24m, t24r and t24s are members.
        String group = server.createGroup(user("t24o"), "t24g", List.of(user("t24m"), user("t24r"), user("t24s")));
        login("t24m");
        call("IMSDK.sendMessage", "id", "tmp", "type", "custom", "sessionId", group, "chatType", "GroupChat",
                "event", "groupNotify", "params", "{\"receives\":\"t24r\"}");
        assertEquals(1, app.await("onMessageStatusUpdate")[0]);
        logout();
        login("t24s");
        assertEquals(0, sessions().length());
        logout();
        login("t24r");
        assertEquals("[群动态]", sessions().getJSONObject(0).getString("lastMessage"));
    }

    @Test
    public void receivedMessagesReachThePageAndPaymentsAreSpoken() throws Exception {
        // Clearing the singleton makes getInstance build a new speech engine for this test's
        // activity. The test then fires onInit with SUCCESS itself, so the player treats the
        // engine as ready.
        ReflectionHelpers.setStaticField(TTSPlayer.class, "instance", null);
        TTSPlayer.getInstance(app.activity);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        user("t25shop_7");
        login(user("t25a"));
        server.sendText("t25shop_7", "t25a", "hi");
        assertEquals("hi", list("onNewMessageReceived").getJSONObject(0).getString("content"));
        // Payment times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        server.sendPayment("t25shop_7", "t25a", "12.5", "2", now);
        assertEquals("paymentNotify", list("onNewMessageReceived").getJSONObject(0).getString("event"));
        logout();
        // Both payments are older than 300 seconds and arrive while logged out. After login they
        // come in one onNewMessageReceived of length 2, and they are spoken as a single last line
        // with the count 2 and the total 0.3 (0.1 + 0.2). The fresh 12.5 payment is spoken as the
        // first three lines.
        server.sendPayment("t25shop_7", "t25a", "0.1", "0", now - 301);
        server.sendPayment("t25shop_7", "t25a", "0.2", "0", now - 302);
        login("t25a");
        assertEquals(2, list("onNewMessageReceived").length()); // what came while away, at once
        app.settle();
        // settle lets the queued speech run before the engine's list is read.
        assertEquals(List.of("选好店收款", "12.5元", "用户2元补贴已到账", "您有2笔未播报的收款，总计金额0.3元"),
                engine.getSpokenTextList());
    }

    @Test
    public void inTheBackgroundMessagesAndPaymentsAreNotified() throws Exception {
        user("t25shop_8");
        user("t25c");
        login(user("t25b"));
        // Sends the activity to the background before the messages arrive, so the app shows
        // notifications instead.
        app.controller.pause().stop();
        server.sendText("t25shop_8", "t25b", "are you there");
        server.sendPayment("t25shop_8", "t25b", "3", "0", System.currentTimeMillis() / 1000);
        server.sendPayment("t25c", "t25b", "4", "0", System.currentTimeMillis() / 1000);
        app.settle();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The text message and the two payments are each looked up under the notification id the
        // app gives them.
        assertEquals("are you there", notifications.getNotification(11111).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("金额：3元", notifications.getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("金额：4元", notifications.getNotification(1000001000).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Brings the activity back to resumed, the state close() pauses it from.
        app.controller.start().resume();
    }

    @Test
    public void deliveryAndReadReceiptsReachThePage() throws Exception {
        user("t26b");
        login(user("t26a"));
        call("IMSDK.sendMessage", "id", "tmp", "type", "text", "sessionId", "t26b", "chatType", "Chat", "content", "hello");
        app.await("onMessageStatusUpdate");
        // The first awaited update is the send; the second, status 3, carries the server id in a
        // JSON array. readMessage by t26b then yields status 4 with that same id.
        Object[] delivered = app.await("onMessageStatusUpdate");
        assertEquals(3, delivered[0]);
        String id = new JSONArray((String) delivered[1]).getString(0);
        server.readMessage("t26b", id);
        assertEquals(List.of(4, "[\"" + id + "\"]"), List.of(app.await("onMessageStatusUpdate")));
    }

    @Test
    public void getHistoryMessageGivesPagesOlderThanTheTimestamp() throws Exception {
        user("t27b");
        login(user("t27a"));
        server.sendText("t27b", "t27a", "one");
        server.sendText("t27b", "t27a", "two");
        server.sendText("t27b", "t27a", "three");
        app.settle();
        // Timestamp 0 with pageSize 2 gives the two newest messages, oldest first. Passing the
        // first item's timestamp then returns the one older message, and a session that doesn't
        // exist gives an empty page.
        JSONArray page = history("t27b", 0, 2);
        assertEquals("two|three", contents(page));
        assertEquals("one", contents(history("t27b", page.getJSONObject(0).getLong("timestamp"), 2)));
        assertEquals(0, history("t27nobody", 0, 2).length());
    }

    @Test
    public void getAllSessionListsNewestFirstWithUnreadCounts() throws Exception {
        user("t28b");
        user("t28c");
        login(user("t28a"));
        server.sendText("t28b", "t28a", "x");
        server.sendText("t28b", "t28a", "y");
        server.sendText("t28c", "t28a", "z");
        app.settle();
        JSONArray sessions = sessions();
        // t28c sent last, so its session comes first. t28b has 2 unread with "y" last, and the
        // total unread count is 2 + 1 = 3.
        assertEquals("t28c", sessions.getJSONObject(0).getString("sessionId"));
        assertEquals(2, sessions.getJSONObject(1).getInt("unreadCount"));
        assertEquals("y", sessions.getJSONObject(1).getString("lastMessage"));
        assertEquals(3, app.await("onUnreadMessageCount")[0]);
    }

    @Test
    public void getSessionAttributesGroupListsTheJoinedGroups() throws Exception {
        String group = server.createGroup(user("t29o"), "t29 team", List.of(user("t29a")));
        login("t29a");
        app.call("IMSDK.getSessionAttributes.group", "{}");
        JSONObject item = list("onAttributeGroups").getJSONObject(0);
        assertEquals(group, item.getString("id"));
        assertEquals("t29 team", item.getString("name"));
        // t29a only joined the group, so it is listed as a member and not as the owner.
        assertEquals("member", item.getString("role"));
    }

    @Test
    public void operSessionPinsAndDeletes() throws Exception {
        user("t30b");
        user("t30c");
        login(user("t30a"));
        server.sendText("t30b", "t30a", "x");
        server.sendText("t30c", "t30a", "y");
        app.settle();
        call("IMSDK.operSession.pinned", "id", "t30b", "isOn", true);
        assertEquals(List.of("pinned", true, "success"), List.of(app.await("onOperSession")));
        // After pinning, t30b comes first even though t30c wrote later. Deleting t30c leaves one
        // session, and pinning a session that doesn't exist reports false in the second slot.
        assertEquals("t30b", sessions().getJSONObject(0).getString("sessionId"));
        call("IMSDK.operSession.delete", "id", "t30c");
        assertEquals(List.of("delete", true, "success"), List.of(app.await("onOperSession")));
        assertEquals(1, sessions().length());
        call("IMSDK.operSession.pinned", "id", "t30none", "isOn", true);
        assertEquals(false, app.await("onOperSession")[1]);
    }

    @Test
    public void updateUserInfoChangesNicknameAndAvatar() throws Exception {
        user("t31b");
        login(user("t31a"));
        // Neither update is awaited; settle lets both finish before t31b reads the profile.
        call("IMSDK.updateUserInfo", "type", "nickName", "value", "Neo");
        call("IMSDK.updateUserInfo", "type", "avatar", "value", "neo.png");
        app.settle();
        JSONObject neo = profileSeenBy("t31b", "t31a");
        assertEquals("Neo", neo.getString("nickName"));
        assertEquals("neo.png", neo.getString("avatarUrl"));
    }

    @Test
    public void sendReadAckAcksOneMessageOrReadsTheWholeSession() throws Exception {
        user("t32b");
        login(user("t32a"));
        // sendText returns the server's message id, which is used here to ack only "x".
        String id = server.sendText("t32b", "t32a", "x");
        server.sendText("t32b", "t32a", "y");
        app.settle();
        call("IMSDK.sendReadAck", "isMsg", true, "id", id);
        JSONArray messages = history("t32b", 0, 10);
        // History lists oldest first, so index 0 is "x" (acked) and index 1 is "y" (not acked).
        assertTrue(messages.getJSONObject(0).getBoolean("isAcked"));
        assertFalse(messages.getJSONObject(1).getBoolean("isAcked"));
        // With isMsg false, the id names a whole session, and every message in it is marked read.
        call("IMSDK.sendReadAck", "isMsg", false, "id", "t32b");
        assertEquals(0, sessions().getJSONObject(0).getInt("unreadCount"));
    }

    @Test
    public void searchMsgFromSessionFindsTheKeyword() throws Exception {
        user("t33b");
        login(user("t33a"));
        server.sendText("t33b", "t33a", "apple pie");
        server.sendText("t33b", "t33a", "banana");
        server.sendText("t33b", "t33a", "apple juice");
        app.settle();
        call("IMSDK.searchMsgFromSession", "id", "t33b", "key", "apple", "maxCount", 10);
        // Two of the three messages contain "apple"; they come back in the order sent. A session
        // that doesn't exist gives an empty list.
        assertEquals("apple pie|apple juice", contents(list("onSearchMsgFromSession")));
        call("IMSDK.searchMsgFromSession", "id", "t33nobody", "key", "apple", "maxCount", 10);
        assertEquals(0, list("onSearchMsgFromSession").length());
    }
}
