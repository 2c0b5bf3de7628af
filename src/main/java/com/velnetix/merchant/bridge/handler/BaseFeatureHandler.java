/*
 * Base for feature handlers. It holds the activity and the bridge, and pairs each outgoing request
 * code with the callback name to answer until the matching result arrives.
 */
package com.velnetix.merchant.bridge.handler;

import android.app.Activity;

import com.velnetix.merchant.bridge.BridgeClass;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseFeatureHandler implements FeatureHandler {
    protected final Activity activity;
    protected final BridgeClass bridge;
    protected final Map<Integer, String> pendingCallbacks = new ConcurrentHashMap<>();

    public BaseFeatureHandler(Activity activity, BridgeClass bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }
    protected String getPendingCallback(int requestCode) {
        // Removes the entry, so a code yields its callback once and a second lookup returns null.
        return pendingCallbacks.remove(requestCode);
    }
    protected int generateRequestCode(String callback) {
        // Masking keeps the code in 0..32767; for "a", hash 97 gives code 97.
        int requestCode = callback.hashCode() & 0x7fff;
        pendingCallbacks.put(requestCode, callback);
        return requestCode;
    }
}
