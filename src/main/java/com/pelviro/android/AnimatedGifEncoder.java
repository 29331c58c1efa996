package com.pelviro.android;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF that loops forever, frame by frame, to a stream. The encoding is done by
 * com.squareup:gifencoder; the first frame sets the picture size.
 */
public class AnimatedGifEncoder {
    /**
     * The default 10 is the highest value that still picks the median cut palette.
     */
    private int mQuality = 10;
    private int mDelay;
    private OutputStream mOut;
    private GifEncoder mEncoder;

    /** 1 (best) to 30: up to 10 a median cut palette, above that a faster uniform one. */
    public void setQuality(int quality) {
        mQuality = quality;
    }

    /** Delay of each following frame, in milliseconds. */
    public void setDelay(int ms) {
        mDelay = ms;
    }

    /**
     * Drops any earlier encoder, so the next frame fixes the picture size again. Returns false for
     * a null stream.
     */
    public boolean start(OutputStream os) {
        mOut = os;
        mEncoder = null;
        return os != null;
    }

    public boolean addFrame(Bitmap bm) {
        if (mOut == null || bm == null) return false;
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        try {
            // Made on the first frame, with its width and height and a loop count of 0, which
            // repeats forever.
            if (mEncoder == null) mEncoder = new GifEncoder(mOut, w, h, 0);
            mEncoder.addImage(px, w, new ImageOptions().setDelay(mDelay, TimeUnit.MILLISECONDS)
                    .setColorQuantizer(mQuality <= 10 ? MedianCutQuantizer.INSTANCE : UniformQuantizer.INSTANCE)
                    .setDitherer(FloydSteinbergDitherer.INSTANCE));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Always clears the state, so start must be called again. Returns true only when a stream was
     * set and flushed. The stream stays open.
     */
    public boolean finish() {
        try {
            if (mEncoder != null) mEncoder.finishEncoding();
            if (mOut != null) mOut.flush();
            return mOut != null;
        } catch (IOException e) {
            return false;
        } finally {
            mEncoder = null;
            mOut = null;
        }
    }
}
