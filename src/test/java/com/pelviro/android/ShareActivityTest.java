/*
 * Tests ShareActivity with Robolectric on a clip of three solid-colour frames that setUp records
 * into the engine through CameraActivity's invoke methods. Each test calls open to store the GIF
 * quality and export mode before building the activity, then drives its buttons, lists and
 * dialogs. save presses the panel's save button and polls the looper until a toast names the
 * written file. gifFrame reads GIF output back through the engine's loader, savesMp4 reads MP4
 * output with jcodec, and both compare pixels against COLORS with assertColor's tolerance. Every
 * test calls open, so tearDown always has mController to close.
 */
package com.pelviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Frame i of the recorded clip is filled with COLORS[i], so a decoded frame is checked against
     * this order, or against the reverse order once the direction is inverted.
     */
    private static final int[] COLORS = {Color.BLUE, Color.GREEN, Color.BLACK};
    /**
     * The same size is used to record the frames and to read them back, so (W / 2, H / 2) = (80,
     * 60) is the centre pixel everywhere.
     */
    private static final int W = 160, H = 120;
    private ActivityController<ShareActivity> mController;
    private ShareActivity mShare;

    @Before
    public void setUp() {
        // Static flag: refusesEmptyTextProStickersAndLeavingUnshared sets it to true, so it is
        // reset here to keep that from reaching later tests.
        Config.isPro = false;
        // Clears gif_quality and the export mode that an earlier test's open stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        CameraActivity.invokeGetFrameFree();
        // The recording is fed in the order start, one add per frame, finish; the later asserts
        // that three frames are read back rely on the three adds in between.
        CameraActivity.invokeStart(SettingsHelper.getOutputFolder(RuntimeEnvironment.getApplication()), 90, 0, 0, 0);
        for (int c : COLORS) {
            Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            bm.eraseColor(c);
            CameraActivity.invokeAddBitmap(bm);
            bm.recycle();
        }
        CameraActivity.invokeFinish();
    }

    @After
    public void tearDown() {
        // Relies on mController, which only open sets.
        mController.pause().stop().destroy();
    }

    private ShareActivity open(int quality, int mode) {
        // Written before the activity is built, so setup() (create through resume) already sees
        // these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("gif_quality", quality).commit();
        SettingsHelper.setExportMode(RuntimeEnvironment.getApplication(), mode);
        mController = Robolectric.buildActivity(ShareActivity.class).setup();
        return mShare = mController.get();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, which clicks and list selections post and the
        // test must let finish before it checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the share panel's save button, waits for the export and returns the file it names. */
    private File save() throws Exception {
        // Only presses the share button while the panel is hidden, because a second save in the
        // same test finds the panel still open.
        if (mShare.findViewById(R.id.share_panel).getVisibility() != View.VISIBLE)
            mShare.findViewById(R.id.share_button).performClick();
        // Without the reset the loop below would stop at once on the previous save's toast.
        ShadowToast.reset();
        mShare.findViewById(R.id.icon1).performClick();
        // Polls for up to 1200 × 50 ms = 60 s, idling the main looper each round so the toast
        // posted when the export ends can appear; if none comes, text is null and the next line
        // fails.
        for (int i = 0; i < 1200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        String text = ShadowToast.getTextOfLatestToast();
        // The toast reads "<path> saved", so cutting the 6-character suffix leaves the path, e.g.
        // ".../a.gif saved" gives ".../a.gif".
        File f = new File(text.substring(0, text.length() - " saved".length()));
        // The name must be digit groups of 4-2-2_2_2_2 followed by .gif or .mp4.
        assertTrue(f.getName(), f.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.(gif|mp4)"));
        assertEquals(new File(SettingsHelper.getOutputFolder(mShare)), f.getParentFile());
        return f;
    }

    /** Frame i of a written GIF, read back through the engine's GIF reader. */
    private Bitmap gifFrame(File f, int count, int i) {
        // Each call loads the whole file, counts its frames, copies frame i and frees the loader,
        // so the loader keeps no state between calls; 0 is the success code the test expects.
        assertEquals(0, CameraActivity.invokeLoad(f.getPath(), -1, -1));
        assertEquals(count, CameraActivity.invokeLoadGetNumberOfFrames());
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        CameraActivity.invokeLoadGetFrame(i, bm);
        CameraActivity.invokeLoadFree();
        return bm;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 40, which absorbs the colour drift of GIF
        // quantization and the YUV round trip in MP4; the failure message shows the actual colour
        // in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private void click(int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) mShare.findViewById(listId);
        // A null view is passed and the position doubles as the id.
        list.performItemClick(null, position, position);
        idle();
    }

    private void editText(String text) {
        mShare.findViewById(R.id.edittext_button).performClick();
        // The text button's dialog is the latest one; its custom view is the EditText that the
        // positive button reads.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void savesWithTheEngineWriterThenSharesTheFile() throws Exception {
        // Makes a WhatsApp SEND target for image/gif resolvable, so the panel gives icon2 the
        // WhatsApp label that is checked below.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), whatsapp);
        open(0, SettingsHelper.ExportAsGif);
        File f = save();
        for (int i = 0; i < COLORS.length; i++)
            assertColor(COLORS[i], gifFrame(f, 3, i).getPixel(W / 2, H / 2));

        // the panel's other buttons share the file just written, without exporting again
        long written = f.lastModified();
        // Taken before sharing; the equality check after both share buttons shows that neither
        // wrote the file again.
        TextView openIn = (TextView) mShare.findViewById(R.id.icon3);
        assertEquals(mShare.getString(R.string.share_openin), openIn.getText().toString());
        openIn.performClick();
        // Open-in starts a chooser, and the real SEND intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(mShare).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/gif", send.getType());
        TextView app = (TextView) mShare.findViewById(R.id.icon2);
        assertEquals(mShare.getString(R.string.share_whatsapp), app.getText().toString());
        app.performClick();
        // This started intent also carries the SEND intent in EXTRA_INTENT, now aimed at the
        // WhatsApp package.
        send = shadowOf(mShare).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(written, f.lastModified());

        // once shared, back closes the panel, then leaves without asking
        mShare.onBackPressed();
        // Lets the looper run one second of delayed tasks so the panel has finished closing before
        // its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mShare.findViewById(R.id.backShare).getVisibility());
        // Because the file was shared, this second back finishes at once, unlike
        // refusesEmptyTextProStickersAndLeavingUnshared, where a dialog asks first.
        mShare.onBackPressed();
        assertTrue(mShare.isFinishing());
        // the send id has no button: it is ignored
        new ShareUri(mShare, true).enableService(ShareUri.SHARE_SEND, false);
    }

    @Test
    public void savesWithGifEncoderInTheChosenDirection() throws Exception {
        // The save check and the direction change then run on the writer picked by
        // GIF_NORMAL_QUALITY rather than quality 0.
        open(SettingsHelper.GIF_NORMAL_QUALITY, SettingsHelper.ExportAsGif);
        File f = save();
        for (int i = 0; i < COLORS.length; i++)
            assertColor(COLORS[i], gifFrame(f, 3, i).getPixel(W / 2, H / 2));
        // a change after saving makes the next save write the file again
        mShare.findViewById(R.id.directionInverse).performClick();
        f = save();
        for (int i = 0; i < COLORS.length; i++)
            assertColor(COLORS[COLORS.length - 1 - i], gifFrame(f, 3, i).getPixel(W / 2, H / 2));
        // so does moving the adjust slider: brightness +50 lifts the black frame
        ((SeekBar) mShare.findViewById(R.id.adjustSeekBar)).setProgress(100);
        // Waits half a second so the adjustment is in place when the export starts.
        Thread.sleep(500);
        // The inverse direction is still active, so frame 0 is the black one; a red channel above
        // 40 shows the brightness lift.
        assertTrue(Color.red(gifFrame(save(), 3, 0).getPixel(W / 2, H / 2)) > 40);
        // loop plays 3 frames twice at 10 fps
        mShare.findViewById(R.id.directionLoop).performClick();
        // Three frames forward and back make 6 frames × 100 ms = 0.60 s.
        assertEquals("0.60 sec", ((TextView) mShare.findViewById(R.id.duration)).getText().toString());
        // pausing stops the playback thread, so a resume leaves one running
        int playing = playingThreads();
        mController.pause().resume();
        Thread.sleep(300);
        assertEquals(playing, playingThreads());
    }

    /**
     * Counts stack frames, not threads: a thread whose stack names GifPlayRunnable twice counts
     * twice; the test only compares two such counts, so the rule stays consistent.
     */
    private static int playingThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().endsWith("GifPlayRunnable")) n++;
        return n;
    }

    @Test
    public void savesMp4() throws Exception {
        open(0, SettingsHelper.ExportAsMp4);
        File f = save();
        assertTrue(f.getName().endsWith(".mp4"));
        // 3 frames at 10 fps are repeated to last 3 seconds
        assertEquals(30, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(f)).getVideoTrack().getMeta().getTotalFrames());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(f));
        for (int i = 0; i < COLORS.length; i++) {
            // The first three decoded frames must match the recorded order.
            Picture yuv = grab.getNativeFrame();
            Picture rgb = Picture.create(W, H, ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            byte[] d = rgb.getPlaneData(0);
            // Interleaved RGB uses 3 bytes per pixel, so the centre (80, 60) starts at 3 × (60 ×
            // 160 + 80) = 29040.
            int o = 3 * (H / 2 * W + W / 2);
            // jcodec stores 8-bit samples as signed bytes shifted by 128, so adding 128 restores
            // the 0 to 255 value.
            assertColor(COLORS[i], Color.rgb(d[o] + 128, d[o + 1] + 128, d[o + 2] + 128));
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void textStickerFrameAndEffectReachTheExportUntilReset() throws Exception {
        open(0, SettingsHelper.ExportAsGif);
        editText("Hello");
        // Sticker 0 needs no pro flag; position 5 does, as
        // refusesEmptyTextProStickersAndLeavingUnshared shows.
        click(R.id.stickerList, 0);
        click(R.id.frameList, 1);
        // MyImageView fits the overlay as 512 pixels wide, at every density
        assertEquals(512, ((ImageView) mShare.findViewById(R.id.frameView)).getDrawable().getIntrinsicWidth());
        ((AdapterView<?>) mShare.findViewById(R.id.thumbScrollView)).setSelection(3);
        idle();
        File f = save();
        Bitmap bm = gifFrame(f, 3, 0);
        // Frame 0 is blue, so a white corner must come from the overlay frame's border, and the
        // centre colour from something laid over the clip.
        assertColor(Color.WHITE, bm.getPixel(2, 2));
        assertColor(0xFFF44336, bm.getPixel(W / 2, H / 2));
        // negative: blue turns yellow
        assertColor(Color.YELLOW, bm.getPixel(W / 5, H / 2));
        // White pixels in the text band show that the "Hello" text reached the export.
        assertTrue(countWhite(bm) > 20);

        // After reset the same pixels must be plain blue with no white text, showing that text,
        // sticker, frame and effect are all cleared.
        mShare.findViewById(R.id.tabReset).performClick();
        idle();
        bm = gifFrame(save(), 3, 0);
        assertColor(Color.BLUE, bm.getPixel(2, 2));
        assertColor(Color.BLUE, bm.getPixel(W / 5, H / 2));
        assertEquals(0, countWhite(bm));
    }

    /** White pixels in the band where the text goes, inside the overlay frame's border. */
    private static int countWhite(Bitmap bm) {
        // For 160 × 120 the band spans y 90 to 107 and x 16 to 143; a pixel counts when all three
        // channels exceed 200.
        int n = 0;
        for (int y = H * 3 / 4; y < H * 9 / 10; y++)
            for (int x = W / 10; x < W * 9 / 10; x++)
                if (Color.red(bm.getPixel(x, y)) > 200 && Color.blue(bm.getPixel(x, y)) > 200 && Color.green(bm.getPixel(x, y)) > 200)
                    n++;
        return n;
    }

    @Test
    public void refusesEmptyTextProStickersAndLeavingUnshared() {
        open(0, SettingsHelper.ExportAsGif);
        TouchView touch = (TouchView) mShare.findViewById(R.id.touchView);
        // Empty text must add no item at all, not an empty text item.
        editText("");
        assertEquals(0, touch.itemsCount());
        assertNull(touch.getFirstTextItem());

        // Without pro, sticker 5 only shows the pro button; after isPro is set, the same click
        // adds exactly one item.
        click(R.id.stickerList, 5);
        assertEquals(View.VISIBLE, mShare.findViewById(R.id.pro_button).getVisibility());
        assertEquals(0, touch.itemsCount());
        Config.isPro = true;
        click(R.id.stickerList, 5);
        assertEquals(1, touch.itemsCount());

        // Leaving with edits that were never shared shows the back_msg dialog, and the activity
        // finishes only on its positive button.
        mShare.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mShare.getString(R.string.back_msg), shadowOf(dialog).getMessage());
        assertFalse(mShare.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mShare.isFinishing());
    }
}
