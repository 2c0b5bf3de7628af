/*
 * Holds app-wide constants: the WeChat Open Platform app id and secret, and the Huanxin chat app
 * key.
 */
package com.velnetix.merchant.common;

public class CommonConst {

    //微信开放平台相关常量
    // APP_ID 替换为你的应用从官方网站申请到的合法appId
    public static final String  WECHAT_APPID = "YOUR_WECHAT_APPID";

    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    // 环信所需常量声明
    public static final String HuanXin_AppKey = "YOUR_HUANXIN_APPKEY";
}
