/*
 * Stand-in for the ArkUI-X Android adapter's StageActivity, which is not served by any registry.
 * The real one hosts the ArkUI page; this one is a plain Activity that holds the page's bridge.
 */
package ohos.stage.ability.adapter;

import android.app.Activity;

import ohos.ace.adapter.capability.bridge.BridgeManager;

public class StageActivity extends Activity {
    private final BridgeManager bridgeManager = new BridgeManager();
    private String instanceName;

    public BridgeManager getBridgeManager() {
        return bridgeManager;
    }

    public void setInstanceName(String name) {
        instanceName = name;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
