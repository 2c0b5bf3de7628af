/*
 * Stand-in for the ArkUI-X adapter's BridgePlugin, which is not served by any registry. A plugin
 * registers with its BridgeManager under its name; the page calls its public methods by name, and
 * callMethod sends a method call to the page.
 */
package ohos.ace.adapter.capability.bridge;

import android.content.Context;

public class BridgePlugin {
    /** How the bridge encodes what crosses it. */
    public enum BridgeType {
        JSON_TYPE,
        BINARY_TYPE
    }

    private final String bridgeName;
    private final BridgeManager bridgeManager;

    public BridgePlugin(Context context, String bridgeName, BridgeManager bridgeManager, BridgeType type) {
        this.bridgeName = bridgeName;
        this.bridgeManager = bridgeManager;
        bridgeManager.register(this);
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public void callMethod(MethodData methodData) {
        bridgeManager.send(bridgeName, methodData);
    }
}
