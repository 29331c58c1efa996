package com.pelviro.android;

import android.graphics.Bitmap;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;

/**
 * Writes bitmaps as an H.264 MP4 at a fixed frame rate.
 */
public class MySequenceEncoder {
	private AndroidSequenceEncoder mEncoder;

	/**
	 * The MP4 is complete only after finish(); frames go in through encodeImage, in order, before
	 * that.
	 */
	public MySequenceEncoder(File out, int fps) throws IOException {
		mEncoder = AndroidSequenceEncoder.createSequenceEncoder(out, fps);
	}

	public void encodeImage(Bitmap bitmap) throws IOException {
		mEncoder.encodeImage(bitmap);
	}

	public void finish() throws IOException {
		mEncoder.finish();
	}
}
