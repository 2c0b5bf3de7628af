package com.velnetix.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        settle();
    }

    /** The IM server's side: another party's account, group or message. */
    private void im(String[] args) throws Exception {
        throw new IllegalArgumentException("unknown: !im " + String.join(" ", args));
    }

    /** The device's side: answers to what the app asked of the system or of other apps. */
    private void device(String command, String[] args) throws Exception {
        throw new IllegalArgumentException("unknown: !" + command);
    }

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Session.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
    }

    /** The run itself, inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Start start = launch();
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
