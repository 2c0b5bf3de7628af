/*
 * Turns incoming chat messages into spoken payment announcements, a notification sound and system
 * notifications. newMessages takes a batch and a conversation-id-to-title map, resets the
 * stale-payment tally and routes each message. Payment events are spoken at once when at most five
 * minutes old; otherwise they are counted and summed for one spoken summary after the batch.
 * Non-custom messages and custom ones with other events play a sound, and groupNotify events are
 * skipped. Notifications are posted only while the app is in the background, on two channels set
 * up by the constructor.
 */
package com.velnetix.merchant.features.IMSDK;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velnetix.merchant.EntryEntryAbilityActivity;
import com.velnetix.merchant.MyApplication;
import com.velnetix.merchant.R;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.features.media.voice.TTSPlayer;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMMessage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MessageNotifier {

    private static final String CHANNEL_ID = "message_channel";
    private static final String PAYMENT_CHANNEL_ID = "payment_channel";

    private Activity activity;
    private NotificationManager notificationManager;

    /**
     * Maps conversation id to notification title; it is replaced wholesale by each newMessages
     * call.
     */
    private Map<String, String> sessionMap = new HashMap<>();

    /**
     * Stale-payment count and sum for the current batch, reset at the start of newMessages.
     */
    private int unPlayPayCount = 0;
    private BigDecimal unPlayPayAmount = BigDecimal.ZERO;

    public MessageNotifier(Activity activity) {
        this.activity = activity;
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels must exist before any notification is posted on API 26 and up, so they are
        // created here.
        createNotificationChannel();
    }

    public void newMessages(List<EMMessage> messages, Map<String, String> sessionMap ) {
        this.sessionMap = sessionMap;
        unPlayPayCount = 0;
        unPlayPayAmount = BigDecimal.ZERO;

        for (EMMessage message : messages) {
            processMessage(message);
        }

        if(unPlayPayCount>0){
            // Decimal sums are exact: stale payments of 10 and 5.5 give count 2 and total 15.5.
            TTSPlayer.getInstance(activity).speak("您有"+unPlayPayCount+"笔未播报的收款，总计金额"+unPlayPayAmount+"元");
        }
    }


    /**
     * When called alone, it adds stale payments to the tally without the reset or the spoken
     * summary that newMessages supplies.
     */
    public void processMessage(EMMessage message) {
        String messageType = "normal";
        if(message.getType() == EMMessage.Type.CUSTOM){
            String event = ((EMCustomMessageBody) message.getBody()).event();
            if("paymentNotify".equals(event)){
                messageType = "paymentNotify";
            }
            if("groupNotify".equals(event)){
                messageType = "groupNotify";
            }
        }

        // groupNotify matches neither branch, so it gets no sound, speech or notification.
        if (messageType.equals("paymentNotify")) {
            paymentMessage(message);
        } else if (messageType.equals("normal")) {
            normalMessage(message);
        }
    }

    private void paymentMessage(EMMessage message) {
        EMCustomMessageBody messageBody = (EMCustomMessageBody) message.getBody();
        String amount = messageBody.getParams().get("amount")+"元";
        // Params must hold get_allowance as an integer string: a missing key throws
        // NullPointerException and a non-integer throws NumberFormatException.
        int userSubsidy = Integer.parseInt(Objects.requireNonNull(messageBody.getParams().get("get_allowance")));
        MyLogger.i("-----paymentMessage---subsidyAmount="+userSubsidy);

        long currentTimestamp = System.currentTimeMillis(); // 获取当前时间戳
        // The timestamp param is in seconds. For example, 1,000 s becomes 1,000,000 ms, and a
        // current time of 1,240,000 ms gives a difference of 240,000 ms, which is within the
        // 300,000 ms window.
        long messageTimestamp = Long.parseLong(messageBody.getParams().get("timestamp"))*1000L; // 把字符串转换成数值类型的时间戳

        long timeDifferenceInMillis = currentTimestamp - messageTimestamp; // 计算时间差，单位是毫秒
        long fiveMinutesInMillis = 5 * 60 * 1000; // 5分钟的毫秒数

        // A future timestamp gives a negative difference and is also spoken immediately.
        if (timeDifferenceInMillis <= fiveMinutesInMillis) {
            TTSPlayer.getInstance(activity).speak("选好店收款",amount);
            // The subsidy line is spoken only for fresh payments; stale ones drop it.
            if(userSubsidy > 0){
                TTSPlayer.getInstance(activity).speak("用户"+userSubsidy+"元补贴已到账");
            }
        } else {
            unPlayPayCount ++ ;
            // Sums the raw amount string, not the suffixed text; a non-numeric amount throws
            // NumberFormatException.
            unPlayPayAmount = unPlayPayAmount.add(new BigDecimal(messageBody.getParams().get("amount")));
        }


        // The speech above runs in the foreground and the background alike; only the notification
        // depends on this check.
        if(!MyApplication.appIsForeground()) {
            // The id is the number after the first underscore, or the whole conversation id without
            // an underscore; 1000001000 if that part is not a number of up to nine digits. A
            // trailing underscore leaves one segment, so no notification is shown.
            int id = 0;
            if(message.conversationId().contains("_")){
                String[] sessionArr = message.conversationId().split("_");
                if(sessionArr.length <2) return;
                if(sessionArr[1].matches("\\d{1,9}")) {
                    id = Integer.parseInt(sessionArr[1]);
                }else {
                    id = 1000001000;
                }
            }else{
                id = message.conversationId().matches("\\d{1,9}") ? Integer.parseInt(message.conversationId()) : 1000001000;
            }
            // A fixed id per conversation means a newer payment notification replaces the older
            // one from the same conversation.
            showPaymentNotification(id, amount);
        }
    }



    private void normalMessage(EMMessage message) {

        // The default notification sound plays for every normal message, even in the foreground,
        // through a new Ringtone each time.
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(activity, notificationUri);
        ringtone.play();

        if(!MyApplication.appIsForeground()) {
            String messageIntro = MessageUtils.getMessageIntro(message);
            String conversationId = message.conversationId();
            // Ids that are not a number of up to nine digits share 11111, so each such notification
            // replaces the previous one.
            int id = conversationId.matches("\\d{1,9}") ? Integer.parseInt(conversationId) : 11111;
            // The title comes from the map of the latest batch; a conversation missing from it
            // gives a null title.
            showMessageNotification(id,sessionMap.get(conversationId), messageIntro);
        }
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions skip this, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 消息通道
            NotificationChannel messageChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "消息通知",
                    NotificationManager.IMPORTANCE_HIGH
            );
            messageChannel.setDescription("用于接收重要消息通知");
            messageChannel.enableLights(true);
            messageChannel.setLightColor(Color.BLUE);
            // Durations are in milliseconds, alternating wait and vibrate: start at once, vibrate
            // 1000, pause 500, vibrate 1000.
            messageChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // 支付通道
            NotificationChannel paymentChannel = new NotificationChannel(
                    PAYMENT_CHANNEL_ID,
                    "支付通知",
                    NotificationManager.IMPORTANCE_HIGH
            );
            paymentChannel.setDescription("收款到账提醒");
            paymentChannel.enableLights(true);
            paymentChannel.setLightColor(Color.GREEN);
            paymentChannel.setVibrationPattern(new long[]{0, 500, 200, 500});

            // Creating a channel id that already exists keeps the user's settings for it, so
            // repeated construction does not reset them.
            notificationManager.createNotificationChannel(messageChannel);
            notificationManager.createNotificationChannel(paymentChannel);
        }
    }

    public void showPaymentNotification(int id, String content) {
        // 创建跳转意图
        Intent intent = new Intent(activity, EntryEntryAbilityActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent that opens the entry activity; API 31 and up require a mutability flag,
        // hence FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, PAYMENT_CHANNEL_ID)
                .setContentTitle("收款到账")
                .setContentText("金额："+ content)
                .setSmallIcon(R.drawable.ic_payment)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(id, builder.build());
    }

    public void showMessageNotification(int id, String title, String content) {
        // 创建跳转意图
        Intent intent = new Intent(activity, EntryEntryAbilityActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_payment)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    // 清除所有通知
    public void clearAllNotifications() {
        // Removes every notification this app has posted, on both channels.
        notificationManager.cancelAll();
    }
}
