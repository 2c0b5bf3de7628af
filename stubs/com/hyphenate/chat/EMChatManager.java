/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The current user's messages and conversations. */
public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Sends as the current user; the result goes to the message's status callback. */
    public void sendMessage(EMMessage message) {
        message.from = client.getCurrentUser();
        message.status = EMMessage.Status.INPROGRESS;
        client.post(() -> {
            try {
                client.server().send(message);
            } catch (HyphenateException e) {
                message.status = EMMessage.Status.FAIL;
                if (message.statusCallback != null) {
                    message.statusCallback.onError(e.getErrorCode(), e.getMessage());
                }
                return;
            }
            message.status = EMMessage.Status.SUCCESS;
            if (message.statusCallback != null) {
                message.statusCallback.onSuccess();
            }
        });
    }

    /** Tells the sender that the current user has read its message. */
    public void ackMessageRead(String to, String messageId) throws HyphenateException {
        if (!client.getOptions().getRequireAck()) {
            return;
        }
        client.server().readAck(client.user(), to, messageId);
    }

    /** Tells the other party of a single chat that the current user has read all of it. */
    public void ackConversationRead(String conversationId) throws HyphenateException {
        if (!client.getOptions().getRequireAck()) {
            return;
        }
        client.server().conversationReadAck(client.user(), conversationId);
    }

    /** The conversation with that user or group, null when there is none. */
    public EMConversation getConversation(String id) {
        return EMServer.getInstance().conversation(client.getCurrentUser(), id);
    }

    public EMMessage getMessage(String messageId) {
        for (EMConversation conversation : conversations()) {
            EMMessage message = conversation.find(messageId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Pinned conversations first (latest pinned first), then by their last message, newest first. */
    public List<EMConversation> getAllConversationsBySort() {
        List<EMConversation> list = conversations();
        Collections.sort(list, (a, b) -> {
            if (a.pinnedTime != b.pinnedTime) {
                return Long.compare(b.pinnedTime, a.pinnedTime);
            }
            return Long.compare(lastTime(b), lastTime(a));
        });
        return list;
    }

    private static long lastTime(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        return last == null ? 0 : last.msgTime;
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void asyncPinConversation(String conversationId, boolean isPinned, EMCallBack callBack) {
        client.run(() -> client.server().pinConversation(client.user(), conversationId, isPinned), callBack);
    }

    public boolean deleteConversation(String conversationId, boolean deleteMessages) {
        return EMServer.getInstance().deleteConversation(client.getCurrentUser(), conversationId);
    }

    private List<EMConversation> conversations() {
        return new ArrayList<>(EMServer.getInstance().conversations(client.getCurrentUser()));
    }

    /** Messages for the current user, given to the listeners on the SDK's thread. */
    void received(List<EMMessage> messages) {
        client.post(() -> {
            for (EMMessageListener listener : listeners) {
                listener.onMessageReceived(messages);
            }
        });
    }

    /** The receiver got a message the current user sent (when delivery receipts are asked for). */
    void delivered(EMMessage message) {
        List<EMMessage> messages = Collections.singletonList(message);
        client.post(() -> {
            if (client.getOptions().getRequireDeliveryAck()) {
                for (EMMessageListener listener : listeners) {
                    listener.onMessageDelivered(messages);
                }
            }
        });
    }

    /** The receiver read a message the current user sent (when read receipts are asked for). */
    void read(EMMessage message) {
        List<EMMessage> messages = Collections.singletonList(message);
        client.post(() -> {
            if (client.getOptions().getRequireAck()) {
                for (EMMessageListener listener : listeners) {
                    listener.onMessageRead(messages);
                }
            }
        });
    }
}
