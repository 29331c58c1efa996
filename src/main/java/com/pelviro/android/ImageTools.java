package com.pelviro.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loading and scaling of pictures.
 */
public class ImageTools {

    /** The picture at path, scaled down to fit maxWidth x maxHeight (-1, -1: full size); null when unreadable. */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, boolean keepRatio) {
        try {
            // A missing file raises FileNotFoundException, an IOException, so it also gives null.
            return decode(read(new FileInputStream(path)), maxWidth, maxHeight, keepRatio);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight, boolean keepRatio) {
        try {
            // Any exception here, not only an IOException, gives null.
            return decode(read(context.getContentResolver().openInputStream(uri)), maxWidth, maxHeight, keepRatio);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new bitmap of width x height: FIT_XY stretches, CENTER_CROP fills, others fit whole. */
    public static Bitmap scaleImage(Bitmap src, int width, int height, ImageView.ScaleType type) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(src, new Matrix(), out, type, null);
        return out;
    }

    /** Draws src, turned by m, centred into out as the scale type says. */
    static void draw(Bitmap src, Matrix m, Bitmap out, ImageView.ScaleType type, ColorFilter filter) {
        // r holds src's bounds after m is applied, so a quarter turn in m swaps width and height
        // before the scale factors are computed.
        RectF r = new RectF(0, 0, src.getWidth(), src.getHeight());
        m.mapRect(r);
        float sx = out.getWidth() / r.width(), sy = out.getHeight() / r.height();
        // CENTER_CROP takes the larger factor so the picture covers out and the overflow is cut
        // off. Fitting takes the smaller factor so the whole picture shows.
        if (type == ImageView.ScaleType.CENTER_CROP) sx = sy = Math.max(sx, sy);
        else if (type != ImageView.ScaleType.FIT_XY) sx = sy = Math.min(sx, sy);
        // The mapped centre moves to the origin, is scaled, and then moves to out's centre. For
        // example, 100x50 fitted into 200x200 scales by 2 and fills y from 50 to 150.
        m.postTranslate(-r.centerX(), -r.centerY());
        m.postScale(sx, sy);
        m.postTranslate(out.getWidth() / 2f, out.getHeight() / 2f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(filter);
        new Canvas(out).drawBitmap(src, m, paint);
    }

    /**
     * The whole stream is held in memory, and the stream is closed even when reading fails.
     */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            return os.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight, boolean keepRatio) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        // Data that is not a decodable image gives null.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int w = o.outWidth, h = o.outHeight;
        o.inSampleSize = 1;
        // With maxWidth or maxHeight at 0 or below, the picture decodes at full size. Otherwise
        // inSampleSize doubles while a decode at the next size would still cover the target, e.g.
        // 4000x3000 to 1000x750 gives 4.
        if (maxWidth > 0 && maxHeight > 0) {
            // s is capped at 1, so the picture is never enlarged. With keepRatio, 4000x3000 into
            // 1000x1000 gives 1000x750; without keepRatio each side is clamped on its own, giving
            // 1000x1000.
            float s = Math.min(1, Math.min((float) maxWidth / w, (float) maxHeight / h));
            w = keepRatio ? Math.max(1, Math.round(w * s)) : Math.min(w, maxWidth);
            h = keepRatio ? Math.max(1, Math.round(h * s)) : Math.min(h, maxHeight);
            while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        // An exact decode is returned as is. Otherwise the decode is stretched to w x h and then
        // recycled.
        if (bm == null || (bm.getWidth() == w && bm.getHeight() == h)) return bm;
        Bitmap scaled = scaleImage(bm, w, h, ImageView.ScaleType.FIT_XY);
        bm.recycle();
        return scaled;
    }
}
