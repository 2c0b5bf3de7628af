/*
 * Hosts the app's stage-based screen and connects it to the native bridge. onCreate sets the
 * system bar flags, builds a BridgeClass and names the instance before the base class starts.
 * Activity results and permission results go to every feature handler the bridge has created so
 * far, and onDestroy tears the bridge down. A text-to-speech engine can also be set up and shared
 * through GlobalContext.
 */
package com.velnetix.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.velnetix.merchant.bridge.BridgeClass;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.common.GlobalContext;
import com.velnetix.merchant.common.MyLogger;

import java.util.Locale;

import ohos.stage.ability.adapter.StageActivity;

public class EntryEntryAbilityActivity extends StageActivity {
    private BridgeClass bridge;

    @Override
    protected void onCreate(Bundle savedInstance) {
        Log.e("HiHelloWorld", "EntryEntryAbilityActivity");
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Dark status bar icons, content drawn behind the navigation bar, and a layout that does
        // not shift when the bars show or hide.
        int visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(visibility);

        // The bridge and the instance name are both set before super.onCreate runs, so they exist
        // when the stage base class starts.
        bridge = new BridgeClass(this, getBridgeManager());
        setInstanceName("com.velnetix.merchant:entry:EntryAbility:");
        super.onCreate(savedInstance);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Destroying the bridge destroys every feature handler it created; the field is then
        // cleared.
        bridge.destroy();
        bridge=null;
        MyLogger.i("--------EntryEntryAbilityActivity.onDestroy------------");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLogger.i("-----------onActivityResult-----requestCode="+requestCode + " resultCode="+resultCode);

        // Each created handler sees every result and must match requestCode itself; handlers that
        // no request has created yet get nothing.
        for (FeatureHandler value : bridge.getFunManager().getAllHandlers()) {
            value.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLogger.i("-----------onRequestPermissionsResult-----requestCode="+requestCode + " permissions="+permissions.toString()+" grantResults="+grantResults);

        // Same fan-out as for activity results: every created handler receives the callback.
        for (FeatureHandler value : bridge.getFunManager().getAllHandlers()) {
            value.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private TextToSpeech tts;
    private void initTTs() {
        // The engine starts asynchronously, and onInit runs later, so language, rate and pitch
        // take effect only once it reports.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    int result = tts.setLanguage(Locale.CHINESE);
                    tts.setSpeechRate(1.3f);//设置播放速度
                    tts.setPitch(1.0f);//设置发音音调
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        MyLogger.e("TTS Language is not supported");
                    } else {
                        MyLogger.i("TTS Language setting success");
                    }
                } else {
                    MyLogger.e("TTS Initialization Failed!---status=" + status);
                }
            }
        });

        // Published right after construction, before onInit has reported, so a reader may get an
        // engine that is not ready yet.
        GlobalContext.getInstance().setTTs(tts);
    }
}
