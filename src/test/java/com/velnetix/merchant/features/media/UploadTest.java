/*
 * Tests uploading files and avatars to the in-process UploadServer, started before each test at
 * the app's configured upload address. The user u19 is set before any call, so each returned
 * address must contain "/u19/". assertStored fetches each address and compares its bytes with the
 * local file. Upload replies carry a success flag first and then either an address, a JSON array
 * of addresses, or an error message.
 */
package com.velnetix.merchant.features.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnetix.merchant.R;
import com.velnetix.merchant.Start;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Start app = Start.launch();

    @Before
    public void startServer() throws Exception {
        // Started at the app's own upload_url resource, so the app's uploads reach it without
        // changing any configuration.
        UploadServer.start(app.activity.getString(R.string.upload_url));
        // The user must be set before uploading; assertStored checks that its uid appears in every
        // returned address.
        app.call("command.updateUser", "{\"uid\":\"u19\",\"token\":\"t19\"}");
    }

    private File file(String name, String content) throws Exception {
        File file = new File(app.activity.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void assertStored(File file, String url) throws Exception {
        assertTrue(url, url.contains("/u19/"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void uploadFilesAnswersTheAddressesInOrder() throws Exception {
        File a = file("up19a.jpg", "first picture");
        File b = file("up19b.jpg", "second picture");
        // As photoResult gives them (file://) and as plain paths.
        String paths = new JSONArray().put("file://" + a).put(b.getPath()).toString();
        app.call("media.uploadFiles", new JSONObject().put("paths", paths).toString());
        Object[] result = app.await("uploadFilesResult");
        assertEquals(true, result[0]);
        // The addresses come back the same way, as a JSON array in a string, in the same order as
        // the paths sent.
        JSONArray urls = new JSONArray((String) result[1]);
        assertEquals(2, urls.length());
        assertStored(a, urls.getString(0));
        assertStored(b, urls.getString(1));
    }

    @Test
    public void uploadAvatarAnswersTheAddressAndAMissingFileFails() throws Exception {
        File avatar = file("up20.png", "avatar");
        app.call("media.uploadAvatar", new JSONObject().put("path", avatar.getPath()).toString());
        Object[] result = app.await("uploadAvatarResult");
        assertEquals(true, result[0]);
        assertStored(avatar, (String) result[1]);

        // One readable and one missing path: the whole call fails with false, and the message
        // names the missing file.
        String paths = new JSONArray().put(avatar.getPath()).put(avatar.getPath() + ".missing").toString();
        app.call("media.uploadFiles", new JSONObject().put("paths", paths).toString());
        result = app.await("uploadFilesResult");
        assertEquals(false, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains(".missing"));
    }
}
