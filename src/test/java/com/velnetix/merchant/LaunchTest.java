package com.velnetix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.velnetix.merchant.helper.MyDataHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File bundle = new File(context.getFilesDir(), "arkui-x/modules.abc");

    @Test
    public void launchStoresVersionCopiesBundleTracksForegroundAndClosingLogsOut() {
        Start app = Start.launch();
        assertEquals("1", new MyDataHelper(context).getAppVersionCode());
        assertTrue(bundle.isFile());
        assertTrue(MyApplication.appIsForeground());
        app.call("IMSDK.initIMSDK", "{\"account\":\"launch1\",\"password\":\"pw\"}");
        assertEquals(2, app.await("initIMSDKResult")[0]);

        app.controller.pause().stop().destroy();
        assertFalse(MyApplication.appIsForeground());
        app.settle();
        assertEquals("", EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void bundleIsCopiedAgainOnlyAfterTheVersionChanged() {
        MyApplication application = (MyApplication) context;
        assertTrue(bundle.delete());
        application.checkAndUpdateArkuiResource();
        assertFalse(bundle.exists());

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(2);
        application.checkAndUpdateArkuiResource();
        assertTrue(bundle.isFile());
        assertEquals("2", new MyDataHelper(context).getAppVersionCode());
    }
}
