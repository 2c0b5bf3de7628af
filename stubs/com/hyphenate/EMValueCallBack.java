/*
 * Stand-in for the Easemob IM SDK (com.hyphenate), which can't be had: written from its callers in
 * features/IMSDK, over the in-process IM server EMServer.
 */
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
