package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FrameEditTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
    private ActivityController<ShareActivity> mShare;

    @Before
    public void setUp() {
        CameraActivity.invokeGetFrameFree();
        CameraActivity.invokeStart(SettingsHelper.getOutputFolder(RuntimeEnvironment.getApplication()), 85, 0, 1, 0);
        for (int c : COLORS) {
            Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bm.eraseColor(c);
            CameraActivity.invokeAddBitmap(bm);
        }
        CameraActivity.invokeFinish();
    }

    /** Centre colour of frame i of the current set. */
    static int centre(int i) {
        Bitmap out = Bitmap.createBitmap(CameraActivity.invokeGetFrameWidth(), CameraActivity.invokeGetFrameHeight(), Bitmap.Config.ARGB_8888);
        assertEquals(0, CameraActivity.invokeGetFrame(i, out, 0));
        return out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
    }

    static void assertNear(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 30);
    }

    /** Opens the edit screen from ShareActivity's Edit tab, marks the frames and taps Delete. */
    private FrameEditActivity delete(int... frames) {
        mShare = Robolectric.buildActivity(ShareActivity.class).setup();
        mShare.get().findViewById(R.id.tabEdit).performClick();
        FrameEditActivity edit = Robolectric.buildActivity(FrameEditActivity.class,
                shadowOf(mShare.get()).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) edit.findViewById(R.id.frameGrid);
        for (int f : frames) grid.performItemClick(null, f, f);
        edit.findViewById(R.id.btnDelete).performClick();
        return edit;
    }

    @Test
    public void deletesMarkedFramesKeepingTheRestInOrder() {
        FrameEditActivity edit = delete(1, 3);
        assertEquals(3, ((GridView) edit.findViewById(R.id.frameGrid)).getAdapter().getCount());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        mShare.pause().resume();
        assertEquals(3, CameraActivity.invokeGetNumberOfFrames());
        assertNear(Color.RED, centre(0));
        assertNear(Color.BLUE, centre(1));
        assertNear(Color.BLACK, centre(2));
        mShare.pause().stop().destroy();
    }

    @Test
    public void refusesDeletingEveryFrameOrNone() {
        FrameEditActivity edit = delete(0, 1, 2, 3, 4);
        assertEquals(edit.getString(R.string.edit_keep_one), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(5, CameraActivity.invokeGetNumberOfFrames());
        mShare.pause().stop().destroy();
        delete();
        assertEquals(edit.getString(R.string.edit_none_marked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(5, CameraActivity.invokeGetNumberOfFrames());
        assertNear(Color.BLACK, centre(4));
        mShare.pause().stop().destroy();
    }
}
