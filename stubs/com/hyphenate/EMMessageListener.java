/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);

    default void onMessageDelivered(List<EMMessage> messages) {
    }

    default void onMessageRead(List<EMMessage> messages) {
    }
}
