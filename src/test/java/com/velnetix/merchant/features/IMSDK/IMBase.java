/*
 * Base for the IM tests: a launched app plus one static IM server that the subclasses share. Each
 * helper builds a page call as a JSON string, sends it through the app, then awaits the named
 * reply and reads its first argument. The helpers run settle after login, after logout and before
 * a history query, so that queued work finishes before the next step.
 */
package com.velnetix.merchant.features.IMSDK;

import static org.junit.Assert.assertEquals;

import android.media.RingtoneManager;

import com.hyphenate.chat.EMServer;
import com.velnetix.merchant.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app with the IM server's other parties; each test uses accounts of its own. */
abstract class IMBase {
    static final EMServer server = EMServer.getInstance();
    /**
     * JUnit builds a new test object for each test method, so every test gets its own launched
     * app.
     */
    final Start app = Start.launch();

    @Before
    public void deviceHasANotificationSound() {
        // Registers the default notification sound with a duration of 1000 ms and a preparation
        // delay of 0, so Robolectric's shadow player can prepare that source when the app plays
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void close() {
        // Steps the activity through pause, stop and destroy in lifecycle order; settle then lets
        // work posted by those callbacks run.
        app.controller.pause().stop().destroy();
        app.settle();
    }

    static String user(String name) throws Exception {
        // Every account gets the password "pw", which login depends on; returning the name lets
        // calls nest, as in login(user("t25a")).
        server.createAccount(name, "pw");
        return name;
    }

    /** The page's call with the given keys and values. */
    void call(String action, Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        // Even slots are keys and odd slots are their values, so the array must hold an even
        // count: call("X", "a", 1, "b", true) sends {"a":1,"b":true}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        app.call(action, json.toString());
    }

    Object init(String account, String password, String nickName) throws Exception {
        // The avatar is derived from the nickname: "Ann" gives "Ann.png", and an empty nickname
        // gives an empty URL.
        call("IMSDK.initIMSDK", "account", account, "password", password, "nickName", nickName,
                "avatarUrl", nickName.isEmpty() ? "" : nickName + ".png");
        return app.await("initIMSDKResult")[0];
    }

    void login(String account) throws Exception {
        // In these tests, 2 is the result of an init that logged in.
        assertEquals(2, init(account, "pw", ""));
        app.settle();
    }

    void logout() {
        app.call("IMSDK.logout", "{}");
        app.settle();
    }

    /** The JSON array the first reply of that name carries. */
    JSONArray list(String method) throws Exception {
        // The reply's first argument is a string holding a JSON array.
        return new JSONArray((String) app.await(method)[0]);
    }

    JSONArray sessions() throws Exception {
        call("IMSDK.getAllSession", "isLoadAttribute", false);
        return list("onSessionRefresh");
    }

    JSONArray history(String sessionId, long timestamp, int pageSize) throws Exception {
        app.settle(); // the clock moves past the messages just sent, as "now" is their end
        call("IMSDK.getHistoryMessage", "sessionId", sessionId, "timestamp", timestamp, "pageSize", pageSize);
        return list("onHistoryMessageReceived");
    }

    static String contents(JSONArray messages) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            // Joins with "|" only between items, so ["one","two"] gives "one|two" and an empty
            // array gives "".
            text.append(i > 0 ? "|" : "").append(messages.getJSONObject(i).getString("content"));
        }
        return text.toString();
    }
}
