/*
 * Routes bridge requests to feature handlers keyed by the part of the action before the first dot.
 * Each handler is created on the first request for its key and kept in a map for reuse. The same
 * map supplies the handlers that receive activity results and is walked on destroy. Requests for
 * unknown keys are ignored.
 */
package com.velnetix.merchant.bridge;

import android.app.Activity;

import com.velnetix.merchant.bridge.exception.FeatureException;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.features.IMSDK.IMFunHandler;
import com.velnetix.merchant.features.command.CommandHandler;
import com.velnetix.merchant.features.media.MediaHandler;
import com.velnetix.merchant.features.wechat.WechatHandler;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunManager {
    private final Activity activity;
    private final BridgeClass bridge;
    private final Map<String, FeatureHandler> handlers = new ConcurrentHashMap<>();

    public FunManager(Activity activity, BridgeClass bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }
    public void destroy() {
        for (Map.Entry<String, FeatureHandler> entry : handlers.entrySet()) {
            entry.getValue().destroy();
        }
    }

    /**
     * Builds the handler for one of four known keys only if none is registered yet; for any other
     * key it returns null.
     */
    private FeatureHandler checkAndRegisterHandlers(String key) {
        FeatureHandler found = handlers.get(key);

        if (found == null) {
            if ("IMSDK".equals(key)) {
                this.registerHandler("IMSDK", new IMFunHandler(activity, bridge));
            } else if ("media".equals(key)) {
                this.registerHandler("media", new MediaHandler(activity, bridge));
            } else   if ("command".equals(key)) {
                this.registerHandler("command", new CommandHandler(activity, bridge));
            } else if ("wechat".equals(key)) {
                this.registerHandler("wechat", new WechatHandler(activity, bridge));
            }
        }
        return handlers.get(key);
    }

    public Collection<FeatureHandler> getAllHandlers() {
         return handlers.values();
    }

    public void registerHandler(String fun, FeatureHandler handler) {
        // Putting a handler under an existing key replaces the old one without destroying it.
        handlers.put(fun, handler);
    }
    public void dispatchRequest(BridgeRequest request) {
        String action = request.getAction();
        // For "media.open" the key is "media". An action with no dot is used whole, and an empty
        // action yields "", which matches no handler.
        String funType = action.split("\\.")[0];

        MyLogger.i("-------dispatchRequest---action="+funType);

        FeatureHandler handler = checkAndRegisterHandlers(funType);
        if (handler != null) {
            try {
                handler.handleRequest(request);
            } catch (FeatureException e) {
                MyLogger.i("-------dispatchRequest---error="+e.getMessage());
            }
        }
    }
}
