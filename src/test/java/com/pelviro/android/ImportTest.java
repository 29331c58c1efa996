package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.xnview.imagepicker.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private static Bitmap solid(int color, int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    @Test
    public void picturesGifAndVideoBecomeOneFrameSet() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(pictures, "a.png"));
        solid(Color.RED, 40, 30).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        out = new FileOutputStream(new File(pictures, "b.gif"));
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        gif.start(out);
        for (int color : new int[] {Color.GREEN, Color.BLUE, Color.YELLOW}) gif.addFrame(solid(color, 20, 20));
        gif.finish();
        out.close();
        String video = new File(pictures, "c.mp4").getPath();
        new FileOutputStream(video).close();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
        int[] videoColors = {Color.CYAN, Color.MAGENTA, Color.WHITE};
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addFrame(video, i * 200000L, solid(videoColors[i], 64, 48));
        out = new FileOutputStream(new File(pictures, "d.gif"));
        out.write("no picture".getBytes());
        out.close();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.import_button).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        assertFalse(picker.findViewById(android.R.id.button1).isEnabled());
        for (int i = 0; i < 4; i++) list.performItemClick(null, i, i);
        picker.findViewById(android.R.id.button1).performClick();
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE};
        assertEquals(expected.length, CameraActivity.invokeGetNumberOfFrames());
        assertEquals(40, CameraActivity.invokeGetFrameWidth());
        assertEquals(30, CameraActivity.invokeGetFrameHeight());
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < expected.length; i++) {
            CameraActivity.invokeGetFrame(i, frame, 0);
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals("frame " + i, expected[i] >> shift & 255, frame.getPixel(20, 15) >> shift & 255, 24);
            }
        }

        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        ImageView view = (ImageView) controller.get().findViewById(R.id.imageView);
        for (long end = System.currentTimeMillis() + 10000; !(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause();
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
