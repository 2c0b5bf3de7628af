/*
 * Connects two WeChat SDK features, login and opening a mini program, to the bridge's ArkUI side.
 * handleRequest picks the feature from the action name and sends the SDK request. The mini program
 * answer goes straight back through sendResponseToArkui. The login answer arrives later through
 * WechatManager, which calls onWechatResponse; that hops to the UI thread and maps the result in
 * handleAuthResponse. The constructor registers the app with the SDK and puts this handler in the
 * manager's single listener slot, and destroy empties that slot again.
 */
package com.velnetix.merchant.features.wechat;

import android.app.Activity;

import com.velnetix.merchant.bridge.BridgeClass;
import com.velnetix.merchant.bridge.exception.FeatureException;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.CommonConst;
import com.velnetix.merchant.common.MyLogger;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;

public class WechatHandler implements FeatureHandler, WechatManager.WechatResponseListener {
    private final Activity activity;
    private final IWXAPI wxApi;

    private final BridgeClass bridge;

    /**
     * The SDK object is created and registered with the app id here, so it is ready before any
     * sendReq in this class runs.
     */
    public WechatHandler(Activity activity, BridgeClass bridge) {
        this.activity = activity;
        this.bridge = bridge;

        MyLogger.i("-----WechatHandler-createWXAPI-----");
        // 初始化微信API
        wxApi = WXAPIFactory.createWXAPI(activity, CommonConst.WECHAT_APPID, true);
        wxApi.registerApp(CommonConst.WECHAT_APPID);

        // The manager holds only one listener, so a handler registered after this one replaces it
        // as the receiver of login results.
        WechatManager.getInstance().registerListener(this);
    }

    @Override
    public void handleRequest(BridgeRequest request) throws FeatureException {
        // The action must contain at least one dot, and the segment after the first dot picks the
        // feature, e.g. "wechat.login" gives "login". Any other segment is ignored and nothing is
        // sent back.
        String[] shortActions = request.getAction().split("\\.");
        switch (shortActions[1]) {
            case "login":
                startWechatLogin();
                break;
            case "openMiniProgram":
                startOpenMiniProgram(request.getString("id"), request.getString("path"));
                break;
        }
    }

    /**
     * Only login results produce a bridge call; pay and share results are accepted and dropped.
     */
    @Override
    public void onWechatResponse(BaseResp response) {
        // 确保在主线程中执行
        activity.runOnUiThread(() -> {
            if (response instanceof SendAuth.Resp) {
                handleAuthResponse((SendAuth.Resp) response);
            } else if (response instanceof PayResp) {
                // 支付结果暂不处理
            } else if (response instanceof SendMessageToWX.Resp) {
                // 分享结果暂不处理
            }
        });
    }

    /** 微信登录请求 */
    private void startWechatLogin() {
        MyLogger.i("----WechatHandler-startWechatLogin-----");
        // When the app is missing the method only logs, so the ArkUI side gets no loginResult for
        // this request.
        if (!wxApi.isWXAppInstalled()) {
            MyLogger.i("-----WeChat not install!-----");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state carries the send time in milliseconds, so each request's state differs from
        // those sent earlier.
        req.state = "wechat_login_" + System.currentTimeMillis();

        wxApi.sendReq(req);
    }

    private void startOpenMiniProgram(String miniId, String path) {
        MyLogger.i("------openMiniProgram--begin---");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniId; // 小程序原始ID
        // An empty path leaves the request without a page path.
        if (!path.isEmpty()) {
            req.path = path; // 拉起小程序页面的可带参路径
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 0-正式版  1-开发版  2-体验版

        // The only parameter of openMiniProgramResult is the SDK's answer, the boolean sendReq returns:
        // the SDK calls no SendReqCallback for a mini program request.
        sendResponseToArkui("openMiniProgram", wxApi.sendReq(req));
    }

    // 处理授权登录结果
    private void handleAuthResponse(SendAuth.Resp authResp) {
        // Maps the SDK error code to loginResult parameters: success with the auth code, cancel
        // with nothing further, or error with the SDK's error text for every other code.
        MyLogger.i("------openMiniProgram--handleAuthResponse---" + authResp.errCode);
        switch (authResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //将authResp.code下发给后台使用
                sendResponseToArkui("login", "success", authResp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                sendResponseToArkui("login", "cancel");
                break;
            default:
                sendResponseToArkui("login", "error", authResp.errStr);
                break;
        }
    }

    /** 构建参数数组，参数为 null 时返回空数组 */
    private Object[] buildParams(Object... params) {
        // Only an explicit null array lands here; a normal varargs call such as ("login",
        // "cancel") arrives as the one-element array ["cancel"].
        if (params == null) {
            return new Object[0]; // 返回空数组
        }
        // 复制参数数组
        return Arrays.copyOf(params, params.length);
    }

    /** 统一的响应发送方法 */
    private void sendResponseToArkui(String action, Object... params) {
        // 确保 params 不为 null
        Object[] safeParams = buildParams(params);

        // 映射action到实际的方法名
        String bridgeAction = "";
        // Maps the short action to the bridge method name; an unknown action is still sent, with
        // an empty name.
        switch (action) {
            case "login":
                bridgeAction = "loginResult";
                break;
            case "openMiniProgram":
                bridgeAction = "openMiniProgramResult";
                break;
            case "share":
                bridgeAction = "shareResult";
                break;
            default:
                bridgeAction = "";
                break;
        }
        bridge.sendResponseToArkui(bridgeAction, safeParams);
    }

    /**
     * unregisterListener clears the slot no matter who filled it, so this must run before any
     * newer handler registers, or that handler stops receiving results.
     */
    @Override
    public void destroy() {
        // The manager outlives this handler; it must not keep it, and through it the activity.
        WechatManager.getInstance().unregisterListener();
    }
}
