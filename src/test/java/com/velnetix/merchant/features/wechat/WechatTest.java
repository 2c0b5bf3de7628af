/*
 * Checks the WeChat features with WeChat absent: login sends no reply and starts no activity, yet
 * answers fed through "!wechat" lines still reach the page as loginResult replies, and
 * openMiniProgram replies with false.
 */
package com.velnetix.merchant.features.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velnetix.merchant.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat is not installed; its answers reach WXEntryActivity through the start's "!wechat" line. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    private final Start app = Start.launch();

    @Test
    public void loginWithoutWechatSendsNothingAndAnswersReachThePage() throws Exception {
        app.call("wechat.login", "{}");
        // Queued work is let finish before checking that login produced neither a reply nor a
        // started activity.
        app.settle();
        assertTrue(app.replies.isEmpty());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Each answer shape maps to one reply: ok with a code gives success and the code, cancel
        // gives only cancel, error with a reason gives error and the reason; one login can receive
        // several answers in a row.
        app.line("!wechat ok CODE-1");
        assertArrayEquals(new Object[] {"success", "CODE-1"}, app.await("loginResult"));
        app.line("!wechat cancel");
        assertArrayEquals(new Object[] {"cancel"}, app.await("loginResult"));
        app.line("!wechat error refused");
        assertArrayEquals(new Object[] {"error", "refused"}, app.await("loginResult"));
    }

    @Test
    public void openMiniProgramGivesTheSdkAnswer() {
        app.call("wechat.openMiniProgram", "{\"id\":\"gh_0a1b2c\",\"path\":\"pages/shop/index\"}");
        // The mini program call replies with false here, where WeChat is absent.
        assertArrayEquals(new Object[] {false}, app.await("openMiniProgramResult"));
    }
}
