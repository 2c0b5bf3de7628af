/*
 * Builds a one-line preview of a chat message for notifications: text gives its content, media and
 * files give a bracketed label, custom messages give a label by event, and anything else gives an
 * empty string.
 */
package com.velnetix.merchant.features.IMSDK;

import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

public class MessageUtils {

    public static String getMessageIntro(EMMessage message) {
        EMMessageBody body = message.getBody();
        String messageIntro = "";

        if (body instanceof EMTextMessageBody) {
            messageIntro = ((EMTextMessageBody) body).getMessage();
        } else if (body instanceof EMVoiceMessageBody) {
            messageIntro = "[语音]";
        } else if (body instanceof EMImageMessageBody) {
            messageIntro = "[图片]";
        } else if (body instanceof EMVideoMessageBody) {
            messageIntro = "[视频]";
        } else if (body instanceof EMFileMessageBody) {
            messageIntro = "[文件]";
        } else if (body instanceof EMCustomMessageBody){
            EMCustomMessageBody customBody = (EMCustomMessageBody) body;
            String event = customBody.event();
            // Payment and scan-pay events append the amount param, such as "12.5", to the label; a
            // missing param appears as the text null, and other unmatched events leave the preview
            // empty.
            if("paymentNotify".equals(event) || "scan_pay".equals(event)){
                messageIntro = "收到付款"+customBody.getParams().get("amount")+"元";
            }
            if("groupNotify".equals(event)){
                messageIntro = "[群动态]";
            }
        }

        return messageIntro;
    }
}
