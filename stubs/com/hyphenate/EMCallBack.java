/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    default void onProgress(int progress, String status) {
    }
}
