/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's connection to the IM server. Asynchronous calls, their callbacks and the listeners run one
 * after another on the SDK's own thread; a login lasts until logout, also across init.
 */
public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    interface Op {
        void run() throws HyphenateException;
    }

    interface ValueOp<T> {
        T run() throws HyphenateException;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EMClient");
        thread.setDaemon(true);
        return thread;
    });
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMUserInfoManager userInfoManager = new EMUserInfoManager(this);
    private EMOptions options;
    private volatile String currentUser = "";

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, EMOptions options) {
        this.options = options;
        EMServer.getInstance().connect(this);
    }

    EMOptions getOptions() {
        return options == null ? new EMOptions() : options;
    }

    EMServer server() throws HyphenateException {
        if (options == null) {
            throw new HyphenateException(EMServer.SDK_NOT_INITIALIZED, "SDK is not initialized");
        }
        return EMServer.getInstance();
    }

    /** The logged-in account, "" when logged out. */
    public String getCurrentUser() {
        return currentUser;
    }

    /** The current user, or an error when logged out. */
    String user() throws HyphenateException {
        String user = currentUser;
        if (user.isEmpty()) {
            throw new HyphenateException(EMServer.USER_NOT_LOGIN, "User is not logged in");
        }
        return user;
    }

    public void createAccount(String username, String password) throws HyphenateException {
        server().createAccount(username, password);
    }

    public void login(String username, String password, EMCallBack callBack) {
        run(() -> {
            if (!currentUser.isEmpty()) {
                throw new HyphenateException(EMServer.USER_ALREADY_LOGIN, "The user is already logged in");
            }
            server().login(username, password);
            currentUser = username;
        }, callBack);
        post(() -> { // then what came while logged out, in one batch
            List<EMMessage> offline = currentUser.equals(username) ? EMServer.getInstance().takeOffline(username) : List.of();
            if (!offline.isEmpty()) {
                chatManager.received(offline);
            }
        });
    }

    public void logout(boolean unbindToken, EMCallBack callBack) {
        run(() -> {
            user();
            currentUser = "";
        }, callBack);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMUserInfoManager userInfoManager() {
        return userInfoManager;
    }

    /** Runs on the SDK's thread. */
    void post(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    void run(Op op, EMCallBack callBack) {
        post(() -> {
            try {
                op.run();
            } catch (HyphenateException e) {
                callBack.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            callBack.onSuccess();
        });
    }

    <T> void run(ValueOp<T> op, EMValueCallBack<T> callBack) {
        post(() -> {
            T value;
            try {
                value = op.run();
            } catch (HyphenateException e) {
                callBack.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            callBack.onSuccess(value);
        });
    }
}
