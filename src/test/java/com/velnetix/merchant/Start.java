package com.velnetix.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hyphenate.chat.EMServer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velnetix.merchant.activity.QRCodeScannerActivity;
import com.velnetix.merchant.common.CommonConst;
import com.velnetix.merchant.wxapi.WXEntryActivity;
import com.yalantis.ucrop.UCrop;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import ohos.ace.adapter.capability.bridge.MethodData;
import ohos.stage.ability.adapter.StageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: launches the app under Robolectric as Android does (the application and the launcher
 * activity from the manifest), then plays the ArkUI page: each input line "<action> <json>" goes
 * to the bridge plugin's onCall, and each reply the app sends back is printed as
 * "<method> <arguments as a JSON array>". Lines starting with "!" play the world around the app.
 */
public class Start {
    static final String BRIDGE = "Bridge_ABaoMerchant";

    public final ActivityController<? extends Activity> controller;
    public final StageActivity activity;
    public final List<MethodData> replies = new CopyOnWriteArrayList<>();
    private boolean echo;

    private Start(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = (StageActivity) controller.get();
        activity.getBridgeManager().setPage((bridgeName, data) -> {
            replies.add(data);
            if (echo) {
                System.out.println(data.getMethodName() + " " + new JSONArray(Arrays.asList(data.getParameter())));
            }
        });
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public static Start launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return new Start(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the page does: calls the plugin's onCall by name. */
    public void call(String action, String json) {
        try {
            activity.getBridgeManager().callPlugin(BRIDGE, "onCall", action, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the first reply under that method name, takes it from the list and returns its arguments. */
    public Object[] await(String method) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (MethodData data : replies) {
                if (data.getMethodName().equals(method)) {
                    replies.remove(data);
                    return data.getParameter();
                }
            }
            idle(10);
        }
        throw new AssertionError("no " + method + " among " + replies.size() + " replies");
    }

    /** Lets the app's main thread and its workers run for a while. */
    public void settle() {
        idle(300);
    }

    private void idle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One line of the start's input. */
    public void line(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("!im")) {
            im(rest.split("\\s+"));
        } else if (parts[0].startsWith("!")) {
            device(parts[0].substring(1), rest.split("\\s+"));
        } else {
            call(parts[0], rest);
        }
        idle(echo ? 1000 : 300); // a person's start gives the app's first, slower runs of a path more time
        observe();
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> playerStates = new HashSet<>();
    private TextToSpeech readyTts;
    private int spoken;
    private final Set<Notification> notified = new HashSet<>();

    /** Prints what the device shows after a line: apps started, services run as Android runs them, speech, notifications. */
    private void observe() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + (intent.getAction() == null ? "" : intent.getAction() + " ") + intent.toUri(0));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Intent start = intent;
            ServiceController<? extends Service> service = services.computeIfAbsent(start.getComponent().getClassName(),
                    name -> Robolectric.buildService(serviceClass(name), start).create());
            Notification notification = shadowOf(service.startCommand(0, 1).get()).getLastForegroundNotification();
            System.out.println("service " + start.getComponent().getShortClassName()
                    + (notification == null ? "" : " foreground: " + notification.extras.getString(Notification.EXTRA_TITLE)));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service " + intent.getComponent().getShortClassName() + " stopped");
            }
        }
        for (ShadowMediaPlayer player : players) {
            String state = player.getSourceUri() + " " + player.getState();
            if (playerStates.add(state)) {
                System.out.println("player " + state);
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != readyTts) {
            // The device's speech service has bound to the new engine.
            readyTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> texts = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < texts.size(); spoken++) {
            System.out.println("spoken " + texts.get(spoken));
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notified.add(notification)) {
                Bundle extras = notification.extras;
                System.out.println("notified " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The IM server's side: another party's account, group or message. */
    private void im(String[] args) throws Exception {
        EMServer server = EMServer.getInstance();
        String text = String.join(" ", Arrays.copyOfRange(args, Math.min(3, args.length), args.length));
        switch (args[0]) {
            case "account": server.createAccount(args[1], args[2]); break; // <name> <password>
            case "group": System.out.println("group " + server.createGroup(args[1], args[2], // <owner> <name> <member...>
                    Arrays.asList(args).subList(3, args.length))); break;
            case "send": System.out.println("message " + server.sendText(args[1], args[2], text)); break; // <from> <to> <text...>
            case "pay": System.out.println("message " + server.sendPayment(args[1], args[2], args[3], args[4], // <from> <to> <amount> <allowance> [ageSeconds]
                    System.currentTimeMillis() / 1000 - (args.length > 5 ? Long.parseLong(args[5]) : 0))); break;
            case "read": server.readMessage(args[1], args[2]); break; // <by> <msgId>
            case "rename": server.changeGroupName(args[1], args[2], text); break; // <by> <groupId> <name...>
            default: throw new IllegalArgumentException("unknown: !im " + String.join(" ", args));
        }
    }

    /** The device's side: answers to what the app asked of the system or of other apps. */
    private void device(String command, String[] args) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        switch (command) {
            case "permit": { // grant|deny: answers the last permission request; a denial is a permanent one
                ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
                boolean grant = args[0].equals("grant");
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                } else {
                    shadowOf(activity.getApplication()).denyPermissions(asked.requestedPermissions);
                }
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            }
            case "result": { // ok <file>|cancel: answers the last activity started for a result
                ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                Intent data = args[0].equals("ok") ? answer(started.intent, new File(args[1])) : null;
                shadow.receiveResult(started.intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "wechat": // ok <code>|cancel|error [message]: WeChat's answer to the login
                wechat(args[0], args.length > 1 ? args[1] : null);
                break;
            case "album": // the gallery: lists its pictures
                album();
                break;
            case "background": // the user leaves the app for another
                controller.pause().stop();
                break;
            case "foreground": // and comes back to it
                controller.start().resume();
                break;
            default:
                throw new IllegalArgumentException("unknown: !" + command);
        }
    }

    /** What the started app gives back, the file being the camera's photo, the crop, the scanned picture or the pick. */
    private Intent answer(Intent asked, File file) throws Exception {
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (out != null) { // the camera writes its photo where it was told to
            try (OutputStream stream = activity.getContentResolver().openOutputStream(out)) {
                Files.copy(file.toPath(), stream);
            }
            return new Intent();
        }
        out = asked.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI, Uri.class);
        if (out != null) { // the cropper: the file is the crop it writes
            Files.copy(file.toPath(), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
            return new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out);
        }
        if (asked.getComponent() != null && asked.getComponent().getClassName().equals(QRCodeScannerActivity.class.getName())) {
            // the scanner, on the device's camera, sees the code in the picture
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            ActivityController<QRCodeScannerActivity> scanner =
                    Robolectric.buildActivity(QRCodeScannerActivity.class, asked).setup();
            BufferedImage image = ImageIO.read(file);
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            Result code = new MultiFormatReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
            scanner.get().barcodeResult(new BarcodeResult(code, null));
            Intent result = shadowOf(scanner.get()).getResultIntent();
            scanner.pause().stop().destroy();
            return result;
        }
        return new Intent().setData(Uri.fromFile(file)); // the gallery gives the picked picture
    }

    /** WeChat answers the login through the SDK's own channel, which starts the app's WXEntryActivity. */
    private void wechat(String answer, String text) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = answer.equals("ok") ? BaseResp.ErrCode.ERR_OK
                : answer.equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL
                : BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.code = answer.equals("ok") ? text : null;
        resp.errStr = answer.equals("error") ? text : null;
        MMessageActV2.Args message = new MMessageActV2.Args();
        message.targetPkgName = activity.getPackageName();
        message.content = "weixin://sendresp?appid=" + CommonConst.WECHAT_APPID;
        message.bundle = new Bundle();
        resp.toBundle(message.bundle);
        message.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY,
                ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(activity, message);
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /** The gallery: lists the pictures in the device's media store. */
    private void album() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = activity.getContentResolver().query(images,
                new String[] {"_id", "relative_path", "_display_name", "mime_type"}, null, null, null)) {
            while (rows.moveToNext()) {
                System.out.println("album " + ContentUris.withAppendedId(images, rows.getLong(0)) + " "
                        + rows.getString(1) + "/" + rows.getString(2) + " " + rows.getString(3));
            }
        }
    }

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Session.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    /** The run itself, inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            uploadserver.UploadServer.start(RuntimeEnvironment.getApplication().getString(R.string.upload_url));
            Start start = launch();
            // The device plays any sound file, as one lasting ten seconds.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> start.players.add(shadow));
            start.echo = true;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                start.line(line.trim());
            }
            start.controller.pause().stop().destroy();
            start.settle();
        }
    }
}
