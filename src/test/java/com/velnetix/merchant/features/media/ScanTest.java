/*
 * Checks the QR scan command end to end. scanner() grants the camera, registers one camera with
 * the shadow, calls media.scanCode and opens the QRCodeScannerActivity the app started, keeping
 * that start in `started` so the scanner's result can later be handed back to the main activity.
 * One test feeds a real decoded QR result and expects its text as scanCodeResult; the other
 * presses back and expects no reply at all.
 */
package com.velnetix.merchant.features.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.velnetix.merchant.Start;
import com.velnetix.merchant.activity.QRCodeScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Start app = Start.launch();
    /**
     * Set by scanner(); receiveResult is given this same intent so the result reaches the request
     * the app is waiting on.
     */
    private ShadowActivity.IntentForResult started;

    /** Grants the camera, asks for a scan and opens the scanner screen that the app started. */
    private ActivityController<QRCodeScannerActivity> scanner() {
        shadowOf(app.activity.getApplication()).grantPermissions("android.permission.CAMERA");
        // Registers camera id 0 so the scanner finds a camera when it opens.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        app.call("media.scanCode", "{}");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is built from the app's own intent, so it sees whatever extras the app put
        // there, and setup() runs it up to the resumed state.
        return Robolectric.buildActivity(QRCodeScannerActivity.class, started.intent).setup();
    }

    @Test
    public void scanCodeGivesTheDecodedText() throws Exception {
        String text = "https://shop.example/pay?order=7";
        // Rather than building a Result by hand, the text is encoded into a 120 by 120 QR matrix,
        // each module turned into a black or white ARGB pixel, and decoded again; pixel index i
        // maps to x = i % 120 and y = i / 120, so i = 245 is x 5, y 2.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 120, i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Result decoded = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels))));
        ActivityController<QRCodeScannerActivity> scanner = scanner();
        // The result goes straight to the scanner's callback, skipping the camera preview; no
        // source image is given.
        scanner.get().barcodeResult(new BarcodeResult(decoded, null));
        assertTrue(scanner.get().isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so the test
        // forwards the code and intent itself.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        assertArrayEquals(new Object[] {text}, app.await("scanCodeResult"));
    }

    @Test
    public void backCancelsTheScanSilently() {
        ActivityController<QRCodeScannerActivity> scanner = scanner();
        scanner.get().onBackPressed();
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Awaiting a reply that never comes would block, so the test settles and then checks that
        // no scanCodeResult was sent.
        app.settle();
        assertTrue(app.replies.stream().noneMatch(reply -> reply.getMethodName().equals("scanCodeResult")));
    }
}
