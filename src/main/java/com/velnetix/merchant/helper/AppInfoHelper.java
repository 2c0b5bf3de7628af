package com.velnetix.merchant.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;

/**
 * 读取已安装应用的版本号、版本名、应用名及通知开关
 */
public class AppInfoHelper {
    private final Context mContext;

    public AppInfoHelper(Context context) {
        mContext = context;
    }

    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public String getVersionCode() {
        return String.valueOf(PackageInfoCompat.getLongVersionCode(getPackageInfo()));
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    public String getAppName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
