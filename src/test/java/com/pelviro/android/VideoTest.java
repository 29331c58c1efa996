/*
 * Tests VideoActivity by registering a fake clip with ShadowMediaMetadataRetriever under a path in
 * the output folder, so no real file is needed. pickVideo goes through HomeActivity's video
 * button, hands back the picker result as a file Uri, and builds VideoActivity from the intent
 * HomeActivity then starts. convert presses the convert button, checks that ShareActivity is
 * started, and reads each extracted frame's centre through FrameEditTest.centre. Since every frame
 * is grey, its green channel gives its level and so tells which source frame was taken.
 */
package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private String mPath;

    @Before
    public void setUp() {
        // Clears the frame rate set through fpsBar in an earlier test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        CameraActivity.invokeGetFrameFree();
        // Only the key under which the shadow retriever's metadata and frames are looked up.
        mPath = new File(SettingsHelper.getOutputFolder(RuntimeEnvironment.getApplication()), "clip.mp4").getPath();
    }

    /** Picks the video through HomeActivity's video button and returns the screen it starts. */
    private VideoActivity pickVideo() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.video_button).performClick();
        ShadowActivity shadow = shadowOf(home);
        // Feeds the picker result back to HomeActivity, which then starts VideoActivity; that
        // intent is taken next.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(mPath))));
        return Robolectric.buildActivity(VideoActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    /** Converts and returns the grey level of every frame handed to ShareActivity. */
    private int[] convert(VideoActivity video) {
        video.findViewById(R.id.btnConvert).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        int[] grey = new int[CameraActivity.invokeGetNumberOfFrames()];
        for (int i = 0; i < grey.length; i++) grey[i] = Color.green(FrameEditTest.centre(i));
        return grey;
    }

    @Test
    public void convertsTheStartAtTheChosenRate() {
        // a 2-second video with a frame every 100 ms, each one grey level brighter
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mPath), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        for (int i = 0; i <= 20; i++) {
            Bitmap bm = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // Frame i has level i × 12 at time i × 100000 µs, i.e. i × 100 ms, so levels run from
            // 0 to 240 over 21 frames.
            bm.eraseColor(Color.rgb(i * 12, i * 12, i * 12));
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(mPath), i * 100000L, bm);
        }
        VideoActivity video = pickVideo();
        assertEquals("2.0 sec", ((TextView) video.findViewById(R.id.videoLength)).getText().toString());
        int[] grey = convert(video);
        assertEquals(10, grey.length);
        // Levels i × 24 mean every second source frame, one per 200 ms, so the 2 seconds give 10
        // frames; the delta of 6 absorbs conversion drift.
        for (int i = 0; i < 10; i++) assertEquals(i * 24, grey[i], 6);

        // 10 frames a second is kept, and stops at maxFrames (15)
        video = pickVideo();
        ((SeekBar) video.findViewById(R.id.fpsBar)).setProgress(9);
        assertEquals(10, SettingsHelper.videoFrameRate(video));
        grey = convert(video);
        assertEquals(15, grey.length);
        // 15 frames at 10 fps cover 1.4 s, so the last frame is source frame 14 with level 14 × 12
        // = 168.
        assertEquals(14 * 12, grey[14], 6);
    }

    @Test
    public void unreadableVideoShowsMessageAndCloses() {
        // Nothing is registered for the path in this test, so the retriever has no data to read.
        VideoActivity video = pickVideo();
        assertEquals(video.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }
}
