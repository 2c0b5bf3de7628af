/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/** One user's conversation with another user or a group, kept by the server. */
public class EMConversation {
    public enum EMConversationType { Chat, GroupChat }

    public enum EMSearchDirection { UP, DOWN }

    private final String id;
    private final EMConversationType type;
    final List<EMMessage> messages = new ArrayList<>();
    long pinnedTime;

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    public boolean isPinned() {
        return pinnedTime > 0;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    synchronized void append(EMMessage message) {
        messages.add(message);
    }

    synchronized EMMessage find(String msgId) {
        for (EMMessage message : messages) {
            if (message.msgId.equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    /** The latest maxCount messages with startTime <= time < endTime, oldest first. */
    public synchronized List<EMMessage> searchMsgFromDB(long startTime, long endTime, int maxCount) {
        List<EMMessage> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && found.size() < maxCount; i--) {
            EMMessage message = messages.get(i);
            if (message.msgTime >= startTime && message.msgTime < endTime) {
                found.add(0, message);
            }
        }
        return found;
    }

    /**
     * Text messages containing keywords (from the sender "from" when not null), counted from timeStamp
     * (-1: the newest) UP to older or DOWN to newer ones; at most maxCount, oldest first.
     */
    public synchronized List<EMMessage> searchMsgFromDB(String keywords, long timeStamp, int maxCount, String from,
                                                        EMSearchDirection direction) {
        List<EMMessage> found = new ArrayList<>();
        boolean up = direction == EMSearchDirection.UP;
        for (int n = 0; n < messages.size() && found.size() < maxCount; n++) {
            EMMessage message = messages.get(up ? messages.size() - 1 - n : n);
            boolean inRange = timeStamp < 0 || (up ? message.msgTime <= timeStamp : message.msgTime >= timeStamp);
            if (inRange && message.body instanceof EMTextMessageBody
                    && ((EMTextMessageBody) message.body).getMessage().contains(keywords)
                    && (from == null || from.equals(message.from))) {
                if (up) {
                    found.add(0, message);
                } else {
                    found.add(message);
                }
            }
        }
        return found;
    }
}
