package com.pelviro.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Writes frames as an MP4 video at the configured frame rate.
 */
public class VideoGenerator {
	public static class VideoConfig {
		public int frameCount;
		public int frameWidth;
		public int frameHeight;
		public int bitRate;
		public int frameRate;
		public int framesBetweenIFrames;
	}

	private MySequenceEncoder mEncoder;

	public VideoGenerator(VideoConfig config, String filename) throws IOException {
		// Only frameRate is read from config.
		mEncoder = new MySequenceEncoder(new File(filename), config.frameRate);
	}

	public void addFrame(Bitmap bitmap) throws IOException {
		mEncoder.encodeImage(bitmap);
	}

	/**
	 * The file is complete only after close.
	 */
	public void close() throws IOException {
		mEncoder.finish();
	}
}
