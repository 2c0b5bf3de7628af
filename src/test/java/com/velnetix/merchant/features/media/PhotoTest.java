package com.velnetix.merchant.features.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnetix.merchant.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** The gallery, the camera, the cropper and the permission dialog are played by the start's "!" lines. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own app; started
     * activities and the denial count seen in the settings-dialog test don't carry over from other
     * tests.
     */
    private final Start app = Start.launch();

    /** A JPEG of w x h, tagged (EXIF) with the given orientation. */
    private static File jpeg(int w, int h, int orientation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpg = out.toByteArray();
        // The orientation argument goes into one byte of this segment, so only values 0 to 255
        // survive the cast.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        try (var stream = Files.newOutputStream(file.toPath())) {
            // A JPEG must begin with its two-byte start marker, so the tag segment goes right
            // after those bytes and the rest of the encoded image follows unchanged.
            stream.write(jpg, 0, 2);
            stream.write(exif);
            stream.write(jpg, 2, jpg.length - 2);
        }
        return file;
    }

    private static BufferedImage reply(Object[] args) throws Exception {
        String path = (String) args[0];
        assertTrue(path, path.startsWith("file://"));
        return ImageIO.read(new File(path.substring("file://".length())));
    }

    @Test
    public void takePhotoCopiesTheCaptureUpright() throws Exception {
        app.call("media.takePhoto", "{\"isCut\":false}");
        app.line("!permit grant");
        // The permission answer comes back as its own permissionsResult reply before any photo
        // result, with true in first place when granted.
        assertEquals(true, app.await("permissionsResult")[0]);
        // The capture is 40 wide and 20 tall with orientation 6; the reply is expected at 20 by
        // 40, so the app turns it by the tag instead of copying it as stored.
        app.line("!result ok " + jpeg(40, 20, 6));
        BufferedImage photo = reply(app.await("photoResult"));
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
    }

    @Test
    public void selectPhotoWithCutGivesTheCrop() throws Exception {
        app.call("media.selectPhoto", "{\"isCut\":true}");
        app.line("!permit grant");
        assertEquals(true, app.await("permissionsResult")[0]);
        // With isCut the first result is the pick (60 by 30) and the second is the cropper's
        // output (30 by 30); a reply width of 30 shows the crop is returned, not the pick.
        app.line("!result ok " + jpeg(60, 30, 1));
        app.line("!result ok " + jpeg(30, 30, 1));
        assertEquals(30, reply(app.await("photoResult")).getWidth());
    }

    @Test
    public void selectPhotoSavesThePick() throws Exception {
        // The permission is granted beforehand, so no prompt is answered and only the pick's
        // result line is needed.
        shadowOf(app.activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        app.call("media.selectPhoto", "{}");
        app.line("!result ok " + jpeg(60, 30, 1));
        // Width 60 is the picked image's own width, so without isCut nothing was cropped.
        assertEquals(60, reply(app.await("photoResult")).getWidth());
    }

    @Test
    public void secondPermanentDenialOpensTheSettingsDialog() throws Exception {
        app.call("media.takePhoto", "{}");
        app.line("!permit deny");
        assertEquals(false, app.await("permissionsResult")[0]);
        // The first time only the permission request itself was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        // The second denial in the same app takes the other branch: instead of a new request, the
        // settings dialog's holder activity is started.
        app.call("media.takePhoto", "{}");
        app.line("!permit deny");
        assertEquals(false, app.await("permissionsResult")[0]);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void savePicToAlbumPutsTheFileIntoTheGallery() throws Exception {
        File picture = jpeg(10, 10, 1);
        app.call("media.savePicToAlbum", "{\"path\":\"" + picture + "\"}");
        // No reply is awaited for the save, so the test lets queued work finish before reading
        // MediaStore.
        app.settle();
        ContentResolver resolver = app.activity.getContentResolver();
        try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "relative_path", "mime_type"}, null, null, null)) {
            // Exactly one row must exist, under Pictures with the JPEG type, and its content must
            // match the source file byte for byte.
            assertTrue(rows.moveToNext());
            assertEquals("Pictures", rows.getString(1));
            assertEquals("image/jpeg", rows.getString(2));
            Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0));
            try (InputStream in = resolver.openInputStream(saved)) {
                assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
            }
            assertFalse(rows.moveToNext());
        }
    }
}
