/*
 * Robolectric tests for the app's command page calls. Each test sends a JSON argument string
 * through Start. It then checks either an Android side effect in Robolectric's shadows or the
 * reply read back with await. The side effects checked are started activities and services, the
 * input method, the clipboard and the notification manager.
 */
package com.velnetix.merchant.features.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.velnetix.merchant.Start;
import com.velnetix.merchant.service.KeepAliveService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * The Robolectric application, used for the package name, system services and permission
     * grants.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final Start app = Start.launch();

    private Intent started() {
        // Takes the next started activity off the shadow's queue, so calls made one after another
        // each yield their own intent.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void callPhoneAndOpenBrowserStartTheirIntents() {
        // The phone number becomes a dial intent with a tel: URI, and the URL becomes a view
        // intent on the same string.
        app.call("command.callPhone", "{\"phoneNumber\":\"10086\"}");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        app.call("command.openBrowser", "{\"url\":\"https://example.com/a\"}");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void openPageOpensTheSettingsPages() {
        // "AppSetting_notify" opens the app's notification settings with the package as an extra;
        // "AppSetting" opens the app details page with a package: URI.
        app.call("command.openPage", "{\"type\":\"AppSetting_notify\"}");
        Intent notify = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(context.getPackageName(), notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        app.call("command.openPage", "{\"type\":\"AppSetting\"}");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + context.getPackageName(), details.getDataString());
    }

    @Test
    public void notificationSettingsFallBackToAppDetails() {
        // With activity checking on, a start whose intent no registered activity resolves fails.
        // Only the details-settings activity is registered, with a filter for its action, the
        // default category and the package scheme. The notification-settings intent can't resolve,
        // so the app falls back to the details page.
        shadowOf(context).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "Details");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);
        app.call("command.openPage", "{\"type\":\"AppSetting_notify\"}");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + context.getPackageName(), details.getDataString());
    }

    @Test
    public void hideKeyboardHidesIt() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the check afterwards shows that the call hid it.
        imm.showSoftInput(app.activity.getWindow().getDecorView(), 0);
        app.call("command.hideKeyboard", "{}");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void appInfoReportsTheManifestsVersionAndTheAppsName() throws Exception {
        app.call("command.appInfo", "{}");
        JSONObject info = new JSONObject((String) app.await("appInfoResult")[0]);
        // The version values come from the test manifest.
        assertEquals("1", info.getString("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("选好店商家", info.getString("appName"));
    }

    @Test
    public void permissionStateFollowsGrantsAndTheNotificationSetting() {
        app.call("command.permissionState", "{\"name\":\"location\"}");
        // Location reads 0 until both the fine and coarse grants are given, then 1.
        assertEquals(0, app.await("permissionStateResult")[0]);
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        app.call("command.permissionState", "{\"name\":\"location\"}");
        assertEquals(1, app.await("permissionStateResult")[0]);

        app.call("command.permissionState", "{\"name\":\"notify\"}");
        // Notifications are enabled by default, giving 1; turning them off on the shadow manager
        // gives 0.
        assertEquals(1, app.await("permissionStateResult")[0]);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        app.call("command.permissionState", "{\"name\":\"notify\"}");
        assertEquals(0, app.await("permissionStateResult")[0]);
    }

    @Test
    public void sysAvoidAreaGivesBothBarHeights() throws Exception {
        app.call("command.sysAvoidArea", "{}");
        JSONObject area = new JSONObject((String) app.await("sysAvoidAreaResult")[0]);
        // Under Robolectric the top bar reads 0. The bottom bar must equal the platform's
        // navigation_bar_height dimension, looked up by name, and must be above 0.
        assertEquals(0, area.getInt("topBarHeight"));
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        assertEquals(context.getResources().getDimensionPixelSize(id), area.getInt("bottomBarHeight"));
        assertTrue(area.getInt("bottomBarHeight") > 0);
    }

    @Test
    public void setClipBoardCopiesTheText() {
        app.call("command.setClipBoard", "{\"content\":\"订单 42\"}");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text, with its non-ASCII characters, arrives unchanged as the clip's first item.
        assertEquals("订单 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void keepServiceRunsTheServiceInTheForegroundAndStopsIt() {
        app.call("command.keepService", "{\"isStart\":true}");
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds the service
        // from the recorded intent and runs onStartCommand with flags 0 and start id 1.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        // The service goes to the foreground under notification id 1002 with a notification
        // attached.
        assertEquals(1002, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());

        app.call("command.keepService", "{\"isStart\":false}");
        // isStart false records a stop for the same service class.
        assertEquals(KeepAliveService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
