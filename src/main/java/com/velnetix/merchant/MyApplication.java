/*
 * Runs once per process. After the base stage setup it refreshes the copied asset files when the
 * app version changes, then counts started activities to tell whether the app is in the
 * foreground. The foreground flag is static, so appIsForeground can be read without an application
 * instance, while the counter lives on this instance.
 */
package com.velnetix.merchant;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.helper.AppInfoHelper;
import com.velnetix.merchant.helper.MyDataHelper;

import ohos.stage.ability.adapter.StageApplication;

public class MyApplication extends StageApplication {
    private static final String LOG_TAG = "HiHelloWorld";
    /**
     * Started minus stopped activities; 0 means none is visible.
     */
    private int activityCount = 0;
    private static boolean isForeground = false;

    @Override
    public void onCreate() {
        MyLogger.i("----MyApplication----");

        super.onCreate();

        MyLogger.i("----MyApplication--onCreate--");

        checkAndUpdateArkuiResource();
        initActivityLifecycleCallbacks();
    }


    /**
     * Reads the current version and the stored one, saves the current one, and copies assets only
     * if they differ. For example, stored "11" and current "12" saves "12" and copies, while a
     * later launch with "12" returns early.
     */
    public void checkAndUpdateArkuiResource() {
        AppInfoHelper infoHelper = new AppInfoHelper(this);
        String curVersionCode = infoHelper.getVersionCode();
        MyDataHelper myDataHelper = new MyDataHelper(this);
        String previousVersionCode = myDataHelper.getAppVersionCode();
        new MyDataHelper(this).saveAppVersionCode(curVersionCode);
         if (previousVersionCode.equals(curVersionCode)) {
            return;
        }
        // Copies only when the version changed; a first install reads "0" and copies too.
        new MyDataHelper(this).copyAssetsToFileDir();
    }

    private void initActivityLifecycleCallbacks(){
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                MyLogger.i("------11---onActivityStarted---------");
                // Only the step from 0 to 1 sets the flag, so a second activity starting while one
                // is visible changes nothing.
                activityCount++;
                if (activityCount == 1) {
                    isForeground = true;
                }
                MyLogger.i("------11---onActivityStarted----end-----"+isForeground);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                MyLogger.i("---------onActivityStopped---------");
                // The flag drops only when the last started activity stops and the count is back
                // at 0.
                activityCount--;
                if (activityCount == 0) {
                    isForeground = false;
                }
                MyLogger.i("---------onActivityStopped----end-----"+isForeground);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static boolean appIsForeground() {
        return isForeground;
    }
}
