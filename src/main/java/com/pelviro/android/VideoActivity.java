package com.pelviro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a video's first frame and length, and turns its start into a frame set at the chosen
 * rate (1 to 10 frames a second, at most SettingsHelper.maxFrames frames) for ShareActivity.
 */
public class VideoActivity extends Activity {
    private MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
    private long mDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video);

        // A missing path, unreadable file, missing length or missing first frame all end here:
        // the toast outlives the screen, which closes at once.
        Bitmap first = null;
        try {
            // A null or unreadable path throws here, and the catch below handles it.
            mRetriever.setDataSource(getIntent().getStringExtra("filename"));
            mDuration = Long.parseLong(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // OPTION_CLOSEST gives the frame at that exact time rather than the nearest sync
            // frame.
            first = mRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mDuration <= 0 || first == null) {
            Toast.makeText(this, R.string.video_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.videoFrame)).setImageBitmap(first);
        ((TextView) findViewById(R.id.videoLength)).setText(getString(R.string.video_length, mDuration / 1000f));

        SeekBar bar = (SeekBar) findViewById(R.id.fpsBar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts from 0 and the rate from 1. The rate is saved on every change.
                SettingsHelper.setVideoFrameRate(VideoActivity.this, progress + 1);
                ((TextView) findViewById(R.id.fpsText)).setText(getString(R.string.video_fps, progress + 1));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        int fps = SettingsHelper.videoFrameRate(this);
        // The listener is already set, so if this fires it stores the same rate back.
        bar.setProgress(fps - 1);
        ((TextView) findViewById(R.id.fpsText)).setText(getString(R.string.video_fps, fps));

        findViewById(R.id.btnConvert).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.startButtonAnim(VideoActivity.this, v);
                convert();
            }
        });
    }

    /**
     * Frame i is taken at i / fps seconds while that is inside the video, up to maxFrames frames.
     */
    private void convert() {
        int fps = SettingsHelper.videoFrameRate(this);
        int max = SettingsHelper.maxFrames(this);
        // Any earlier frame set is freed before a new one starts. The fill setting is passed as 1
        // or 0.
        CameraActivity.invokeGetFrameFree();
        CameraActivity.invokeStart(SettingsHelper.getOutputFolder(this), 85, 0, SettingsHelper.useFill(this) ? 1 : 0, 0);
        // The loop tests i/fps s < duration ms/1000 in whole numbers as i*1000 < duration*fps. For
        // 2500 ms at 4 fps that gives i < 10, still capped at max.
        for (int i = 0; i < max && i * 1000L < mDuration * fps; i++) {
            // The time is in microseconds, e.g. i=3 at 4 fps gives 750000.
            Bitmap bm = mRetriever.getFrameAtTime(i * 1000000L / fps, MediaMetadataRetriever.OPTION_CLOSEST);
            // An unreadable frame is skipped, so the set can hold fewer frames. Each bitmap is
            // recycled once it has been added.
            if (bm != null) {
                CameraActivity.invokeAddBitmap(bm);
                bm.recycle();
            }
        }
        // The frame set is finished before ShareActivity opens.
        CameraActivity.invokeFinish();
        startActivity(new Intent(this, ShareActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // This also runs after the early finish() in onCreate.
            mRetriever.release();
        } catch (Exception e) {
            // Ignore failure while cleaning up.
        }
    }
}
