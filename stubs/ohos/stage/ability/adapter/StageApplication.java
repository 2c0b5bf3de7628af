/*
 * Stand-in for the ArkUI-X Android adapter's StageApplication, which is not served by any
 * registry. The real one loads the ArkUI engine; this one is a plain Application.
 */
package ohos.stage.ability.adapter;

import android.app.Application;

public class StageApplication extends Application {
}
