package com.velnetix.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private final Start app = Start.launch();

    @Test
    public void emptyJsonIsAnEmptyObject() {
        app.call("command.appInfo", "");
        assertEquals(1, app.await("appInfoResult").length);
    }

    @Test
    public void badJsonAndUnknownFeaturesAreDropped() {
        app.call("command.appInfo", "{not json");
        app.call("nothing.appInfo", "{}");
        app.settle();
        assertTrue(app.replies.isEmpty());
    }

    @Test
    public void resultsReachEveryCreatedHandler() {
        app.call("command.hideKeyboard", "{}");
        app.call("media.none", "{}");
        EntryEntryAbilityActivity activity = (EntryEntryAbilityActivity) app.activity;
        activity.onActivityResult(1005, Activity.RESULT_OK, new Intent().putExtra("scanned_data", "code-1"));
        assertArrayEquals(new Object[]{"code-1"}, app.await("scanCodeResult"));
        activity.onRequestPermissionsResult(1005, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        assertArrayEquals(new Object[]{false}, app.await("permissionsResult"));
    }
}
