/*
 * Holds one bridge call as its action name and parsed JSON parameters. The typed getters do not
 * throw for a missing or unconvertible key and return "", 0, false or 0 instead.
 */
package com.velnetix.merchant.bridge.model;

import org.json.JSONObject;

public class BridgeRequest {
    private final String action;
    private final JSONObject params;

    public BridgeRequest(String action, JSONObject params) {
        this.action = action;
        this.params = params;
    }

    public String getAction() { return action; }
    public JSONObject getParams() { return params; }

    public String getString(String key) {
        return params.optString(key, "");
    }

    public int getInt(String key) {
        return params.optInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return params.optBoolean(key, false);
    }

    public long getLong(String key) {
        return params.optLong(key, 0);
    }
}
