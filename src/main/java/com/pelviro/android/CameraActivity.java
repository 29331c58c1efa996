/*
 * Records camera preview frames into a shared static frame set and serves that set back for
 * playback, thumbnails, editing and GIF export. onResume opens the chosen camera and
 * onPreviewFrame receives each NV21 preview buffer; while capturing, it keeps at most one frame
 * per mFrameRate milliseconds, converts it with nv21ToBitmap and passes it to invokeAddBitmap.
 * Recording follows invokeStart, then invokeAddBitmap for each frame, then invokeFinish; reaching
 * mMaxFrames or pressing stop ends it and opens ShareActivity. Export follows
 * invokeGifCreateStart, then invokeGifCreateStep for each index below the returned count, then
 * invokeGifCreateFinish. Frames read from a GIF are kept in sLoaded, apart from the recorded set.
 */
package com.pelviro.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The capture screen. Its static part is the frame engine that every screen hands its frames
 * through: the recorded frame set (kept JPEG-compressed in memory), playback with colour effects
 * and adjustment, GIF reading and GIF writing. Playback and export call it from background
 * threads, so every static call is synchronized.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    // Colour effects (0 = none): black and white, sepia, negative.
    private static final float[][] EFFECTS = {null,
        {0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0},
        {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
        {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}};

    /**
     * Each entry is one frame stored as JPEG bytes at sQuality and sized sWidth x sHeight, so
     * every read through invokeGetFrame decodes one.
     */
    private static final ArrayList<byte[]> sFrames = new ArrayList<byte[]>();
    /**
     * sWidth and sHeight stay 0 until the first frame after a reset; invokeAddBitmap then fixes
     * them, and every later frame is fitted into that size.
     */
    private static int sQuality, sRotation, sFill, sFlip, sWidth, sHeight;
    /**
     * sOpen gates invokeAddBitmap. invokeStart sets it, while invokeFinish and invokeGetFrameFree
     * clear it, so frames arriving outside a recording are dropped.
     */
    private static boolean sOpen;
    /**
     * Brightness and contrast are in percent and gamma is an exponent divisor;
     * invokeGetFramePrepare resets them to 0, 0 and 1.
     */
    private static int sBrightness, sContrast;
    private static float sGamma = 1;
    /**
     * Frames read by invokeLoad are kept decoded here and are recycled only by invokeLoadFree,
     * which each new invokeLoad calls first.
     */
    private static final ArrayList<Bitmap> sLoaded = new ArrayList<Bitmap>();
    /**
     * These exist only between invokeGifCreateStart and invokeGifCreateFinish; while sEncoder is
     * null, invokeGifCreateStep2 reports failure.
     */
    private static AnimatedGifEncoder sEncoder;
    private static OutputStream sOut;

    public static synchronized int invokeGetEffectCount() {
        return EFFECTS.length;
    }

    public static synchronized void invokeStart(String folder, int quality, int rotation, int fill, int flip) {
        // Clearing first means a new recording never mixes with the previous set's frames or size.
        invokeGetFrameFree();
        sQuality = quality;
        sRotation = rotation;
        sFill = fill;
        sFlip = flip;
        sOpen = true;
    }

    /** Turns, mirrors and fits the frame to the set's size; the caller keeps its bitmap. */
    public static synchronized void invokeAddBitmap(Bitmap bm) {
        if (!sOpen) return;
        Matrix m = new Matrix();
        // Rotation is applied before the mirror, so a front frame is first turned upright and then
        // flipped left to right.
        m.postRotate(sRotation);
        if (sFlip == 1) m.postScale(-1, 1);
        // Only the first frame sets the size, taken from its bounds after rotation: a 640x480
        // preview frame turned by 90 gives a 480x640 set.
        if (sWidth == 0) {
            RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
            m.mapRect(r);
            sWidth = Math.round(r.width());
            sHeight = Math.round(r.height());
        }
        Bitmap out = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        // The black background remains wherever the drawn frame does not cover the fixed-size
        // output.
        out.eraseColor(Color.BLACK);
        ImageTools.draw(bm, m, out, sFill == 1 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, sQuality, os);
        // The temporary output is recycled right after compressing and only its JPEG bytes are
        // kept; bm stays with the caller.
        out.recycle();
        sFrames.add(os.toByteArray());
    }

    public static synchronized void invokeFinish() {
        // This only closes the set for adding; the frames and their size stay for playback and
        // export.
        sOpen = false;
    }

    public static synchronized void invokeGetFrameFree() {
        sFrames.clear();
        sOpen = false;
        // Zeroing the size lets the next recording's first frame set it anew, and
        // invokeGetFramePrepare also resets the adjustment.
        sWidth = sHeight = 0;
        invokeGetFramePrepare();
    }

    public static synchronized int invokeGetFrameWidth() {
        return sWidth;
    }

    public static synchronized int invokeGetFrameHeight() {
        return sHeight;
    }

    public static synchronized int invokeGetNumberOfFrames() {
        return sFrames.size();
    }

    public static synchronized int invokeDeleteFrame(int index) {
        // Returns 1 and leaves the set unchanged for an index outside 0..size-1. It returns 0
        // after removing, which shifts later frames down by one.
        if (index < 0 || index >= sFrames.size()) return 1;
        sFrames.remove(index);
        return 0;
    }

    public static synchronized void invokeGetFramePrepare() {
        invokeSetAdjust(0, 0, 1);
    }

    public static synchronized void invokeSetAdjust(int brightness, int contrast, float gamma) {
        sBrightness = brightness;
        sContrast = contrast;
        sGamma = gamma;
    }

    /** Draws frame i into out with the effect, brightness, contrast and gamma. */
    public static synchronized int invokeGetFrame(int i, Bitmap out, int effect) {
        // Returns 1 for an index out of range without touching out, and 0 once the frame is drawn.
        if (i < 0 || i >= sFrames.size()) return 1;
        byte[] jpeg = sFrames.get(i);
        Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        ColorMatrix cm = new ColorMatrix();
        // Effect 0, or an index outside EFFECTS, leaves the identity matrix, so only brightness,
        // contrast and gamma apply.
        if (effect > 0 && effect < EFFECTS.length) cm.set(EFFECTS[effect]);
        // c scales each channel and t shifts it; the 128 * (1 - c) term keeps mid grey fixed under
        // contrast. With contrast 20 and brightness 0, c is 1.2 and t is -25.6, so 128 stays 128
        // while 200 becomes 214.4. Brightness 10 adds 25.5 to every channel.
        float c = (100 + sContrast) / 100f, t = 128 * (1 - c) + sBrightness * 255 / 100f;
        // postConcat applies the adjustment after the effect, so a sepia frame is tinted first and
        // then brightened or contrasted.
        cm.postConcat(new ColorMatrix(new float[] {c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
        // FIT_XY stretches the stored frame to out's size, so callers may pass any size, such as
        // half-size export frames or thumbnails.
        ImageTools.draw(bm, new Matrix(), out, ImageView.ScaleType.FIT_XY, new ColorMatrixColorFilter(cm));
        bm.recycle();
        // Gamma is a separate per-pixel pass because it is not linear and cannot go into the
        // colour matrix; at exactly 1 the pass is skipped.
        if (sGamma != 1) {
            int[] lut = new int[256];
            // Each channel value k maps to 255 * (k/255)^(1/gamma), rounded: gamma 2 sends 64 to
            // 128. Clamping gamma to at least 0.05 keeps the exponent at most 20 and avoids
            // dividing by zero or by a negative value.
            for (int k = 0; k < 256; k++) lut[k] = (int) (255 * Math.pow(k / 255.0, 1 / Math.max(sGamma, 0.05f)) + 0.5);
            int w = out.getWidth(), h = out.getHeight();
            int[] px = new int[w * h];
            out.getPixels(px, 0, w, 0, 0, w, h);
            for (int p = 0; p < px.length; p++) {
                int v = px[p];
                // Alpha is kept as it is, and red, green and blue each go through the same table.
                px[p] = (v & 0xff000000) | lut[(v >> 16) & 255] << 16 | lut[(v >> 8) & 255] << 8 | lut[v & 255];
            }
            out.setPixels(px, 0, w, 0, 0, w, h);
        }
        return 0;
    }

    /** Reads every frame of a GIF, scaled to width x height, or at its size for -1, -1. */
    public static synchronized int invokeLoad(String path, int width, int height) {
        // Any previously loaded GIF is released first, so a failed load leaves sLoaded empty.
        invokeLoadFree();
        byte[] data;
        try {
            data = ImageTools.read(new FileInputStream(path));
        } catch (IOException e) {
            return 1;
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int w, int h, Bitmap.Config config) { return Bitmap.createBitmap(w, h, config); }
            public void release(Bitmap bitmap) { bitmap.recycle(); }
            public byte[] obtainByteArray(int size) { return new byte[size]; }
            public void release(byte[] bytes) {}
            public int[] obtainIntArray(int size) { return new int[size]; }
            public void release(int[] array) {}
        });
        // Returns 1 when reading fails or the GIF has no frames; the final line also returns 1 if
        // no frame could be decoded.
        if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) return 1;
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // The decoder needs advance before getNextFrame, so the first pass of the loop yields
            // frame 0.
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            // Scaling happens only when both sizes are positive, so -1, -1 keeps the GIF's size;
            // once replaced, the unscaled frame is recycled.
            if (frame != null && width > 0 && height > 0) {
                Bitmap scaled = ImageTools.scaleImage(frame, width, height, ImageView.ScaleType.FIT_XY);
                frame.recycle();
                frame = scaled;
            }
            if (frame != null) sLoaded.add(frame);
        }
        return sLoaded.isEmpty() ? 1 : 0;
    }

    public static synchronized int invokeLoadGetNumberOfFrames() {
        return sLoaded.size();
    }

    public static synchronized int invokeLoadGetFrameWidth() {
        return sLoaded.isEmpty() ? 0 : sLoaded.get(0).getWidth();
    }

    public static synchronized int invokeLoadGetFrameHeight() {
        return sLoaded.isEmpty() ? 0 : sLoaded.get(0).getHeight();
    }

    public static synchronized int invokeLoadGetFrame(int i, Bitmap out) {
        if (i < 0 || i >= sLoaded.size()) return 1;
        // Clearing to transparent first keeps an earlier picture in a reused out bitmap from
        // showing through the frame's transparent pixels.
        out.eraseColor(Color.TRANSPARENT);
        ImageTools.draw(sLoaded.get(i), new Matrix(), out, ImageView.ScaleType.FIT_XY, null);
        return 0;
    }

    public static synchronized void invokeLoadFree() {
        for (Bitmap bm : sLoaded) bm.recycle();
        sLoaded.clear();
    }

    // Output frame i for a direction: 0 normal, 1 inverse, 2 loop (forward then back, 2n frames).
    private static int frameIndex(int i, int direction) {
        // Example with 3 frames: direction 1 maps 0,1,2 to 2,1,0, and direction 2 maps 0..5 to
        // 0,1,2,2,1,0, so the last frame appears twice at the turn. Any other direction maps i to
        // itself.
        int n = sFrames.size();
        return direction == 1 ? n - 1 - i : direction == 2 && i >= n ? 2 * n - 1 - i : i;
    }

    public static synchronized int invokeGifCreateGetCount(int direction) {
        return direction == 2 ? 2 * sFrames.size() : sFrames.size();
    }

    public static synchronized int invokeGifCreateGetWidth(int highres, int direction) {
        // Any highres value other than 1 halves the size with integer division: a 480x640 set
        // exports at 240x320.
        return highres == 1 ? sWidth : sWidth / 2;
    }

    public static synchronized int invokeGifCreateGetHeight(int highres, int direction) {
        return highres == 1 ? sHeight : sHeight / 2;
    }

    public static synchronized Bitmap invokeGifCreateGet(int i, int effect, int highres, int direction) {
        // Returns null for an index outside the output count. The new bitmap belongs to the
        // caller, and invokeGifCreateStep recycles it.
        if (i < 0 || i >= invokeGifCreateGetCount(direction)) return null;
        Bitmap bm = Bitmap.createBitmap(invokeGifCreateGetWidth(highres, direction), invokeGifCreateGetHeight(highres, direction), Bitmap.Config.ARGB_8888);
        invokeGetFrame(frameIndex(i, direction), bm, effect);
        return bm;
    }

    /** Opens the GIF file; delay in hundredths of a second. Returns the number of frames to write. */
    public static synchronized int invokeGifCreateStart(String filename, int quality, int delay, int effect, Bitmap watermark, int highres, int direction) {
        // Returns 0 when there is nothing to write or the file cannot be opened; no encoder exists
        // then, so later steps return 1.
        int count = invokeGifCreateGetCount(direction);
        if (count == 0) return 0;
        try {
            sOut = new BufferedOutputStream(new FileOutputStream(filename));
        } catch (IOException e) {
            return 0;
        }
        sEncoder = new AnimatedGifEncoder();
        // quality in percent; the encoder takes 1 (best) to 30
        sEncoder.setQuality(1 + (100 - quality) * 29 / 100);
        // Hundredths of a second become milliseconds: a delay of 10 becomes 100 ms per frame.
        sEncoder.setDelay(delay * 10);
        sEncoder.start(sOut);
        return count;
    }

    public static synchronized int invokeGifCreateStep(int i, int effect, Bitmap watermark, int highres, int direction) {
        Bitmap bm = invokeGifCreateGet(i, effect, highres, direction);
        if (bm == null) return 1;
        if (watermark != null) {
            // bottom right corner, 8% of the height, as ShareActivity.applyEffect puts it
            int h = bm.getHeight() * 8 / 100, w = watermark.getWidth() * h / watermark.getHeight();
            new Canvas(bm).drawBitmap(watermark, null, new Rect(bm.getWidth() - w, bm.getHeight() - h, bm.getWidth(), bm.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int ret = invokeGifCreateStep2(i, bm, direction);
        // The frame is recycled whatever the result, after the encoder has read its pixels.
        bm.recycle();
        return ret;
    }

    public static synchronized int invokeGifCreateStep2(int i, Bitmap bm, int direction) {
        return sEncoder != null && sEncoder.addFrame(bm) ? 0 : 1;
    }

    public static synchronized void invokeGifCreateFinish() {
        // Does nothing when no export is open, so a repeated call returns at once.
        if (sEncoder == null) return;
        // The encoder's finish ends the encoding and flushes without closing the stream, so the
        // stream is closed here.
        sEncoder.finish();
        try {
            sOut.close();
        } catch (IOException ignore) {
        }
        sEncoder = null;
    }

    // ---- the capture screen ----

    Camera mCamera;
    /**
     * Index into the device's camera list, cycled by the switch button and kept across pause and
     * resume.
     */
    private int mCameraId;
    /**
     * mSurfaceReady and mCamera together decide when the preview starts; mSquare makes
     * nv21ToBitmap cut out a centre square.
     */
    private boolean mFront, mSurfaceReady, mCapturing, mSquare;
    /**
     * mFrameRotation is the turn that makes stored frames upright; mFrameRate is used as the
     * minimum gap, in milliseconds, between kept frames.
     */
    private int mFrameRotation, mPreviewWidth, mPreviewHeight, mFrameRate, mMaxFrames;
    private long mLastFrameTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (SettingsHelper.isFullscreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.camera);
        ((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
        OnClickListener capture = new OnClickListener() {
            public void onClick(View v) {
                // The capture button always toggles; a tap on the preview area does so only when
                // the tap-to-start setting is on.
                if (v.getId() == R.id.capture_button || SettingsHelper.tapToStart(CameraActivity.this)) toggleCapture();
            }
        };
        findViewById(R.id.capture_button).setOnClickListener(capture);
        findViewById(R.id.preview_layout).setOnClickListener(capture);
        findViewById(R.id.switch_button).setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.switch_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Switching is refused while capturing, so one recording never mixes two cameras.
                if (mCapturing) return;
                mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
                closeCamera();
                openCamera();
            }
        });
        CompoundButton.OnCheckedChangeListener toggles = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                OverlayPreview overlay = (OverlayPreview) findViewById(R.id.overlay);
                if (button.getId() == R.id.grid_button) {
                    overlay.setUseGrid(checked);
                } else {
                    // The square setting changes the frames captured from then on, as well as the
                    // preview shape and the overlay.
                    mSquare = checked;
                    ((PreviewLayout) findViewById(R.id.preview_layout)).setSquare(checked);
                    overlay.setSquare(checked);
                }
            }
        };
        ((CompoundButton) findViewById(R.id.grid_button)).setOnCheckedChangeListener(toggles);
        ((CompoundButton) findViewById(R.id.square_button)).setOnCheckedChangeListener(toggles);
        showCount(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void openCamera() {
        // With no camera, or one that fails to open, mCamera stays null, and toggleCapture then
        // does nothing.
        if (Camera.getNumberOfCameras() == 0) return;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        mFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // the turn that makes the sensor's picture upright; the front preview is shown mirrored
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // A back camera with sensor orientation 90 and an unrotated display gives 90. A front
        // camera at 270 gives 270, and its preview is set to (360 - 270) % 360 = 90.
        mFrameRotation = mFront ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(mFront ? (360 - mFrameRotation) % 360 : mFrameRotation);
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Picks the widest supported preview size up to 640 pixels wide; if none qualifies,
            // the camera's current size stays.
            if (size.width <= 640 && (best == null || size.width > best.width)) best = size;
        }
        if (best != null) params.setPreviewSize(best.width, best.height);
        mCamera.setParameters(params);
        // Reads back the size actually in effect, because nv21ToBitmap must know the real layout
        // of each buffer.
        mPreviewWidth = mCamera.getParameters().getPreviewSize().width;
        mPreviewHeight = mCamera.getParameters().getPreviewSize().height;
        mCamera.setPreviewCallback(this);
        // The preview starts either here or in surfaceCreated, whichever of the two runs second.
        if (mSurfaceReady) startPreview();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(((SurfaceView) findViewById(R.id.surface)).getHolder());
            mCamera.startPreview();
        } catch (IOException ignore) {
        }
    }

    private void closeCamera() {
        if (mCamera == null) return;
        // Removing the callback first stops preview frames from reaching onPreviewFrame once the
        // camera is stopped and released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // This only records that the surface is gone; a later surfaceCreated starts the preview
        // again if a camera is open.
        mSurfaceReady = false;
    }

    private void toggleCapture() {
        if (mCapturing) {
            stopCapture();
            return;
        }
        if (mCamera == null) return;
        invokeGetFrameFree();
        boolean flip = mFront && SettingsHelper.flipSelfie(this);
        // Frames are stored at JPEG quality 85 and turned by mFrameRotation. They are mirrored
        // only for the front camera when the selfie flip setting is on.
        invokeStart(SettingsHelper.getOutputFolder(this), 85, mFrameRotation, SettingsHelper.useFill(this) ? 1 : 0, flip ? 1 : 0);
        mFrameRate = SettingsHelper.captureFrameRate(this);
        mMaxFrames = SettingsHelper.maxFrames(this);
        // Backdating the last frame time by one interval lets the first preview frame after
        // capture starts be kept at once.
        mLastFrameTime = SystemClock.uptimeMillis() - mFrameRate;
        // the onion skin shows stored frames: mirror it where they are not, to match the preview
        findViewById(R.id.oignon).setScaleX(mFront && !flip ? -1 : 1);
        ((TextView) findViewById(R.id.capture_button)).setText(R.string.camera_stop);
        // With focus on, capture starts only when the autofocus callback arrives, whether focusing
        // succeeded or not.
        if (SettingsHelper.useFocus(this)) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    mCapturing = true;
                }
            });
        } else {
            mCapturing = true;
        }
    }

    private void stopCapture() {
        mCapturing = false;
        // Closing the set before ShareActivity opens makes any late preview frame a no-op. finish
        // removes this screen, so back does not return to it.
        invokeFinish();
        startActivity(new Intent(this, ShareActivity.class));
        finish();
    }

    private void showCount(int n) {
        ((TextView) findViewById(R.id.frame_count)).setText(n + " / " + SettingsHelper.maxFrames(this));
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = SystemClock.uptimeMillis();
        // Frames are dropped while not capturing and when fewer than mFrameRate milliseconds have
        // passed since the last kept one.
        if (!mCapturing || now - mLastFrameTime < mFrameRate) return;
        mLastFrameTime = now;
        Bitmap bm = nv21ToBitmap(data, mPreviewWidth, mPreviewHeight, mSquare);
        // invokeAddBitmap draws the frame into its own output, so the converted bitmap can be
        // recycled right after.
        invokeAddBitmap(bm);
        bm.recycle();
        int n = invokeGetNumberOfFrames();
        showCount(n);
        if (SettingsHelper.useOignon(this)) {
            // The set size is fixed by now because a frame was just added. The newest frame, n -
            // 1, is decoded without effect for the onion skin.
            Bitmap last = Bitmap.createBitmap(invokeGetFrameWidth(), invokeGetFrameHeight(), Bitmap.Config.ARGB_8888);
            invokeGetFrame(n - 1, last, 0);
            ((ImageView) findViewById(R.id.oignon)).setImageBitmap(last);
        }
        // Reaching the maximum ends capture just as the stop button does.
        if (n >= mMaxFrames) stopCapture();
    }

    // NV21 preview bytes to pixels; square takes the centre square.
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, boolean square) {
        // For a 640x480 preview in square mode, w = h = 480, x0 = (640 - 480) / 2 = 80 and y0 = 0.
        // The & ~1 rounds the offsets down to even values, so each pixel keeps its own chroma
        // pair, which covers 2x2 pixels.
        int w = square ? Math.min(width, height) : width, h = square ? w : height;
        int x0 = (width - w) / 2 & ~1, y0 = (height - h) / 2 & ~1;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The luma plane takes width * height bytes; the interleaved chroma follows, with one
            // chroma row for every two luma rows.
            int yi = (y + y0) * width + x0, uv = width * height + ((y + y0) >> 1) * width + x0;
            for (int x = 0; x < w; x++) {
                int l = Math.max(0, (nv21[yi + x] & 0xff) - 16) * 1192;
                // NV21 stores V before U in each pair; x & ~1 makes both pixels of a column pair
                // read the same pair.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128, u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // The coefficients are fixed point scaled by 1024, and >> 10 undoes that before
                // each channel is clamped to 0..255.
                int r = Math.max(0, Math.min(255, (l + 1634 * v) >> 10));
                int g = Math.max(0, Math.min(255, (l - 833 * v - 400 * u) >> 10));
                int b = Math.max(0, Math.min(255, (l + 2066 * u) >> 10));
                px[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
