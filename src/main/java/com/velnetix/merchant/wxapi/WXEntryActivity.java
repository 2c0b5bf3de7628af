/*
 * Receives WeChat SDK callbacks: on creation it builds an API handle for the app ID and passes the
 * launching intent to it with this activity as handler. Responses are forwarded to WechatManager,
 * then the activity finishes; requests are ignored.
 */
package com.velnetix.merchant.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velnetix.merchant.common.CommonConst;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.features.wechat.WechatManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信SDK回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.i("------WXEntryActivity.onCreate-----");
        IWXAPI api = WXAPIFactory.createWXAPI(this, CommonConst.WECHAT_APPID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        MyLogger.i("------WXEntryActivity.onResp-----");
        WechatManager.getInstance().handleResponse(baseResp);
        // Finishing right away keeps this callback activity, which has no layout, off the back
        // stack.
        finish();
    }

}
