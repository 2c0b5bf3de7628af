/*
 * Receives calls from the ArkUI side as an action name plus JSON text, wraps each one in a
 * BridgeRequest and hands it to FunManager, which routes it to a feature handler. Replies go back
 * out through sendResponseToArkui.
 */
package com.velnetix.merchant.bridge;

import android.app.Activity;

import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.MyLogger;

import java.util.Arrays;

import ohos.ace.adapter.capability.bridge.BridgeManager;
import ohos.ace.adapter.capability.bridge.BridgePlugin;
import ohos.ace.adapter.capability.bridge.MethodData;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeClass extends BridgePlugin {
    private final FunManager funManager;

    public BridgeClass(Activity activity, BridgeManager manager) {
        super(activity, "Bridge_ABaoMerchant", manager, BridgeType.BINARY_TYPE);
        // Handlers built by FunManager receive this bridge, so they can send replies over it.
        funManager = new FunManager(activity, this);
    }

    public void destroy() {
        if (funManager != null) {
            funManager.destroy();
        }
    }
    public FunManager getFunManager(){
        return funManager;
    }

    public void onCall(String action, String param) {
        MyLogger.i("---------onCall--action="+action+" params="+param);
        try {
            // A null or empty param is parsed as an empty object; text that is not valid JSON is
            // logged and the call is dropped.
            JSONObject params = new JSONObject(param == null || param.isEmpty() ? "{}" : param);
            BridgeRequest request = new BridgeRequest(action, params);
            funManager.dispatchRequest(request);
        } catch (JSONException e) {
            MyLogger.i("---------onCall--err="+e.getMessage());
        }
    }

    public void sendResponseToArkui(String funName, Object[] args) {
        // An empty function name sends nothing.
        if (!funName.isEmpty()) {
            callMethod(new MethodData(funName, args));

        }
    }

    public Object[] buildParams(Object... args) {
        // Returns a copy, so later changes to the caller's array do not alter the sent arguments;
        // a null array becomes an empty one.
        if (args == null) return new Object[0];
        return Arrays.copyOf(args, args.length);
    }

    public void startInit() {

    }
}
