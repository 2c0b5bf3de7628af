/*
 * Holds the one listener that receives SDK responses: a handler registers itself, each response
 * passed to handleResponse is forwarded to it, and after unregistering responses are discarded.
 */
package com.velnetix.merchant.features.wechat;

import com.tencent.mm.opensdk.modelbase.BaseResp;

// 微信响应管理类
public class WechatManager {
    private static WechatManager instance;
    private WechatResponseListener responseListener;

    private WechatManager() {}

    // 单例模式获取实例
    public static synchronized WechatManager getInstance() {
        // Created lazily on first call; synchronized keeps two threads from building two
        // instances.
        if (instance == null) {
            instance = new WechatManager();
        }
        return instance;
    }

    // 注册监听器（由WechatHandler调用）
    public void registerListener(WechatResponseListener listener) {
        this.responseListener = listener;
    }

    // 取消注册监听器
    public void unregisterListener() {
        this.responseListener = null;
    }

    // 统一处理所有微信响应
    public void handleResponse(BaseResp resp) {
        // Reading the field once into a local means an unregister between the null check and the
        // call cannot lead to a call on null.
        WechatResponseListener listener = this.responseListener;
        if (listener != null) {
            listener.onWechatResponse(resp);
        }
    }

    // 内部接口 - 由WechatHandler实现
    public interface WechatResponseListener {
        void onWechatResponse(BaseResp resp);
    }
}
