package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    // a 640 x 480 NV21 preview frame of one colour: Y 100, U 90, V 170 is RGB 165, 79, 21 (BT.601)
    private static final byte[] PREVIEW = new byte[640 * 480 * 3 / 2];
    private static final int COLOR = Color.rgb(165, 79, 21);

    @Before
    public void setUp() {
        // Every test starts on the free edition, with the Pro stickers locked.
        Config.isPro = false;
        // max_frames 3 stops capture after three frames, hence "3 / 3".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().putInt("max_frames", 3).commit();
        // The frame store is static, so it is cleared between tests.
        CameraActivity.invokeGetFrameFree();
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back camera at 90 degrees makes frames turn upright, which swaps 640x480 to 480x640.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The 640*480 luma bytes come first, followed by interleaved chroma with V before U.
        Arrays.fill(PREVIEW, 0, 640 * 480, (byte) 100);
        for (int i = 640 * 480; i < PREVIEW.length; i += 2) {
            PREVIEW[i] = (byte) 170;
            PREVIEW[i + 1] = (byte) 90;
        }
    }

    private CameraActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.new_button).performClick();
        CameraActivity cam = Robolectric.buildActivity(CameraActivity2.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // There is no real surface, so the callback that starts the preview is called by hand.
        cam.surfaceCreated(null);
        assertTrue(shadowOf(cam.mCamera).isPreviewing());
        return cam;
    }

    private static void feed(CameraActivity cam, int frames) {
        // Feeding stops once the activity is finishing.
        for (int i = 0; i < frames && !cam.isFinishing(); i++) {
            shadowOf(cam.mCamera).invokePreviewCallback(PREVIEW);
            shadowOf(cam.mCamera).invokePreviewCallback(PREVIEW); // too soon: not taken
            // 250 ms of looper time lets the gap between captured frames pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by under 24 to allow for rounding in colour conversion and
        // scaling.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void captureUntilMaxFramesOpensShareActivity() throws Exception {
        CameraActivity cam = openFromHome();
        cam.findViewById(R.id.preview_layout).performClick(); // no tap to start: nothing happens
        feed(cam, 2);
        assertEquals(0, CameraActivity.invokeGetNumberOfFrames());

        cam.findViewById(R.id.capture_button).performClick();
        // Ten pairs are fed, but capture ends at the third frame.
        feed(cam, 10);
        assertTrue(cam.isFinishing());
        assertEquals(3, CameraActivity.invokeGetNumberOfFrames());
        assertEquals("3 / 3", ((TextView) cam.findViewById(R.id.frame_count)).getText().toString());
        assertNotNull(((ImageView) cam.findViewById(R.id.oignon)).getDrawable());
        // turned upright: the back camera's sensor is at 90 degrees
        assertEquals(480, CameraActivity.invokeGetFrameWidth());
        assertEquals(640, CameraActivity.invokeGetFrameHeight());

        Intent share = shadowOf(cam).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        ShareActivity shareActivity = controller.get();
        // Three frames show as 0.30 sec, 0.10 s each.
        assertEquals("0.30 sec", ((TextView) shareActivity.findViewById(R.id.duration)).getText().toString());
        ImageView image = (ImageView) shareActivity.findViewById(R.id.imageView);
        // The picture loads in the background; this polls up to 200 x 20 ms = 4 s, idling the main
        // looper so the result is delivered.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertColor(COLOR, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Destroying the activity ends its work before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void secondPressStopsEarlyWithSquareFrames() {
        // With tap_start, a tap on the preview begins capture.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tap_start", true).commit();
        CameraActivity cam = openFromHome();
        // Square frames take the short side of the upright 480x640, giving 480x480.
        cam.findViewById(R.id.square_button).performClick();
        cam.findViewById(R.id.preview_layout).performClick(); // tap starts
        feed(cam, 2);
        assertFalse(cam.isFinishing());
        // The second press stops at 2 frames, under the cap of 3, and opens sharing.
        cam.findViewById(R.id.capture_button).performClick();
        assertTrue(cam.isFinishing());
        assertEquals(2, CameraActivity.invokeGetNumberOfFrames());
        assertEquals(480, CameraActivity.invokeGetFrameWidth());
        assertEquals(480, CameraActivity.invokeGetFrameHeight());
        Bitmap frame = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // Index 1 is the second frame.
        CameraActivity.invokeGetFrame(1, frame, 0);
        assertColor(COLOR, frame.getPixel(240, 240));
        assertEquals(ShareActivity.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
    }
}
