/*
 * Runs device commands for bridge requests whose action has the form "prefix.name", with the
 * second segment picking the command. Fire-and-forget commands dial, open a URL or a settings
 * page, hide the keyboard, copy to the clipboard, start or stop KeepAliveService, and store uid
 * and token in the shared GlobalContext fields. Query commands (app info, permission state, system
 * avoid area) build a value and pass it to sendResponseToArkui, which renames the action to its
 * result name before handing it to the bridge. Every operation works on the Activity given at
 * construction, and the handler keeps no state of its own between calls.
 */
package com.velnetix.merchant.features.command;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.velnetix.merchant.bridge.BridgeClass;
import com.velnetix.merchant.bridge.exception.FeatureException;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.GlobalContext;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.helper.AppInfoHelper;
import com.velnetix.merchant.service.KeepAliveService;
import com.velnetix.merchant.utils.NavigationBarUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler implements FeatureHandler {
    private final Activity activity;
    private final BridgeClass bridge;

    public CommandHandler(Activity activity, BridgeClass bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public void handleRequest(BridgeRequest request) throws FeatureException {
        // The action is split on literal dots, so "command.callPhone" yields "callPhone" at index
        // 1; an action with no dot makes actions[1] throw ArrayIndexOutOfBoundsException.
        String[] actions = request.getAction().split("\\.");
        String action = actions[1];
        MyLogger.i("----handleRequest.action="+action);

        switch (action) {
            case "callPhone":
                callPhone(request.getString("phoneNumber"));
                break;
            case "openBrowser":
                openBrowser(request.getString("url"));
                break;

            case "openPage":
                openPage(request);
                break;

            case "hideKeyboard":
                hideKeyboard();
                break;
            case "appInfo":
                getAppInfo();
                break;
            case "permissionState":
                permissionState(request.getString("name"));
                break;
            case "sysAvoidArea":
                getSysAvoidArea();
                break;

            case "setClipBoard":
                setClipBoard(request.getString("content"));
                break;
            case "keepService":
                operKeepService(request.getBoolean("isStart"));
                break;
            case "updateUser":
                updateUser(request.getString("uid"),request.getString("token"));
                break;

            // Names not matched above are passed with the whole request to exeOther.
            default:
                // 处理未知命令
                exeOther(action, request);
                break;
        }
    }

    /**
     * True starts the service and false stops it; stopping a service that is not running has no
     * effect.
     */
    private void operKeepService(boolean isStart) {
        if(isStart){
            // Start the service
            Intent serviceIntent = new Intent(activity, KeepAliveService.class);
            // From API 26 a background app must use startForegroundService, and the started
            // service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent);
            } else {
                activity.startService(serviceIntent);
            }
        }else{
            // Stop the service
            Intent serviceIntent = new Intent(activity, KeepAliveService.class);
            activity.stopService(serviceIntent);
        }
    }
    private void updateUser(String uid,String token) {
        GlobalContext.uid =uid;
        GlobalContext.token =token;
    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Using the decor view's window token hides the keyboard whichever view in the window
        // currently holds focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private void setClipBoard(String content) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", content);
        clipboard.setPrimaryClip(clip);
    }

    private void permissionState(String name) {
        // The result starts as 1 (granted); a single ungranted permission sets it to 0, so an
        // empty permission array leaves it at 1.
        int result = 1;
        // "notify" is checked against the notification enabled state rather than a runtime
        // permission, because notifications are not covered by checkSelfPermission here.
        if("notify".equals(name)) {
            result = AppInfoHelper.areNotificationsEnabled(activity)?1:0;

        }else{
            // Any other name is resolved to a group of Android permissions by GlobalContext, and
            // all of them must be granted for a 1.
            String[] permissions = GlobalContext.getPermissions(name);
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    result = 0;
                    break;
                }
            }
        }
        sendResponseToArkui("permissionState",result);
    }


    private void getAppInfo() {
        AppInfoHelper appInfoHelper = new AppInfoHelper(activity);
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("versionCode", appInfoHelper.getVersionCode());
            jsonObject.put("versionName", appInfoHelper.getVersionName());
            jsonObject.put("appName", appInfoHelper.getAppName());
        } catch (JSONException e) {
            // A JSONException is only logged, so the object is still sent with whichever fields
            // were put before the failure.
            MyLogger.i("------getAppInfoProcess--catch.err=" + e.getMessage());
            e.printStackTrace();
        }
        sendResponseToArkui("appInfo",jsonObject.toString());
    }

    private void getSysAvoidArea() {

        // 使用Rect获取全面屏手机状态栏高度
        Rect rectangle = new Rect();

// 获取状态栏高度的函数 start
        int statusBarHeight = 0;
        Window window = activity.getWindow();
        // The top of the window's visible display frame is used as the status bar height, e.g. a
        // frame top of 72 px gives topBarHeight 72; a null window leaves it at 0.
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
        }
// 获取状态栏高度的函数 end

        int navigationBarHeight = NavigationBarUtil.getNavigationBarHeight(activity);

        // With a 72 px status bar and a 48 px navigation bar this yields {"topBarHeight":
        // 72,"bottomBarHeight": 48}.
        String jsObjString = String.format("{\"topBarHeight\": %d,\"bottomBarHeight\": %d}", statusBarHeight, navigationBarHeight);
        MyLogger.i("------getStatusBarHeight--begin---jsObjString="+jsObjString);

        sendResponseToArkui("getSysAvoidArea",jsObjString);
    }


    private void callPhone(String phoneNumber) {
        Uri uri = Uri.parse("tel:" + phoneNumber);
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no CALL_PHONE permission is required.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        activity.startActivity(intent);
    }

    private void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    private void openPage(BridgeRequest request) {
        // Only "AppSetting_notify" and "AppSetting" open a page; any other type does nothing.
        String type = request.getString("type");
        if(type.equals("AppSetting_notify")){
            // 将用户引导至系统设置页面
            Intent intent = new Intent();
            // From API 26 the documented package and channel extras are used, with the package
            // name also given as the channel id; older releases read the "app_package" and
            // "app_uid" extras instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID,activity.getPackageName());
            }
            else
            {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra("app_package", activity.getPackageName())
                        .putExtra("app_uid", activity.getApplicationInfo().uid);

            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        }else
        if(type.equals("AppSetting")){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    private void exeOther(String action, BridgeRequest request) {
        // 根据具体逻辑处理其他请求
        if ("hideKeyboard".equals(action)) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    /**
     * The varargs array is copied so the returned array is not shared with the caller; a null
     * array gives an empty one.
     */
    private Object[] buildParams(Object... args) {
        if (args == null) {
            return new Object[0];
        }
        return Arrays.copyOf(args, args.length);
    }

    private void sendResponseToArkui(String action,Object... extraArgs) {
        // 准备额外的参数
        Object[] params = buildParams(extraArgs);
        // Internal names map to the names the receiver expects, e.g. "appInfo" goes out as
        // "appInfoResult"; any other name is sent as an empty string.
        action = switch (action) {
            case "permissionState" -> "permissionStateResult";
            case "appInfo" -> "appInfoResult";
            case "getSysAvoidArea" -> "sysAvoidAreaResult";
            default -> "";
        };

        bridge.sendResponseToArkui(action, params);
    }

    @Override
    public void destroy() {
        // 在这里可以进行资源释放等清理操作
    }
}
