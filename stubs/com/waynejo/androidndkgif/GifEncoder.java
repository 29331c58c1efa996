// Stand-in for androidndkgif's GifEncoder (a native GIF writer): hands the encoding on to com.squareup:gifencoder.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.KMeansQuantizer;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.NearestColorDitherer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GifEncoder {
    /** The type picks the colour quantizer: uniform, median cut or k-means. */
    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST, ENCODING_TYPE_NORMAL_LOW_MEMORY, ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private OutputStream mOut;
    private com.squareup.gifencoder.GifEncoder mEncoder;
    private ColorQuantizer mQuantizer;
    private boolean mDither;

    public void init(int width, int height, String path, EncodingType type) throws IOException {
        mOut = new BufferedOutputStream(new FileOutputStream(path));
        mEncoder = new com.squareup.gifencoder.GifEncoder(mOut, width, height, 0);
        mQuantizer = type == EncodingType.ENCODING_TYPE_SIMPLE_FAST ? UniformQuantizer.INSTANCE
                : type == EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY ? MedianCutQuantizer.INSTANCE : KMeansQuantizer.INSTANCE;
    }

    public void setDither(boolean dither) {
        mDither = dither;
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        ImageOptions options = new ImageOptions().setColorQuantizer(mQuantizer)
                .setDitherer(mDither ? FloydSteinbergDitherer.INSTANCE : NearestColorDitherer.INSTANCE)
                .setDelay(delayMs, TimeUnit.MILLISECONDS);
        mEncoder.addImage(pixels, w, options);
    }

    public void close() throws IOException {
        mEncoder.finishEncoding();
        mOut.close();
    }
}
