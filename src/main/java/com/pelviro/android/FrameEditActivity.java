/*
 * Shows the recorded frames for deletion. loadThumbs decodes every frame from CameraActivity's
 * set, keeps scaled copies in the adapter and resets the marks. Taps flip a frame's mark, and
 * deleteMarked removes the marked frames from the static set and then reloads.
 */
package com.pelviro.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Shows the current frame set as numbered thumbnails. Taps mark or unmark frames and "Delete"
 * removes the marked ones from CameraActivity's set; back returns to ShareActivity.
 */
public class FrameEditActivity extends Activity {
    private static final int THUMB_SIZE = 160;
    /**
     * One flag per thumbnail, rebuilt together with the thumbnails so its indices always match the
     * set.
     */
    private boolean[] mMarked;
    private ArrayAdapter<Bitmap> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frame_edit);
        GridView grid = (GridView) findViewById(R.id.frameGrid);
        mAdapter = new ArrayAdapter<Bitmap>(this, 0) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(FrameEditActivity.this);
                view.setText(String.valueOf(position + 1));
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);
                view.setPadding(8, 8, 8, 8);
                // The thumbnail sits above the frame's number.
                view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), getItem(position)), null, null);
                // Marked frames stand out in the selection colour of the app's buttons.
                view.setBackgroundColor(mMarked[position] ? 0xFFFF6F00 : Color.TRANSPARENT);
                return view;
            }
        };
        grid.setAdapter(mAdapter);
        loadThumbs();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMarked[position] = !mMarked[position];
                mAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.startButtonAnim(FrameEditActivity.this, v);
                deleteMarked();
            }
        });
    }

    private void loadThumbs() {
        int n = CameraActivity.invokeGetNumberOfFrames();
        int w = CameraActivity.invokeGetFrameWidth();
        int h = CameraActivity.invokeGetFrameHeight();
        // The longest side is capped at THUMB_SIZE and smaller frames are never enlarged: a
        // 480x640 set gives scale 0.25 and 120x160 thumbnails. Math.max(1, ...) avoids dividing by
        // zero when the set has no size.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(1, Math.max(w, h)));
        mAdapter.clear();
        mMarked = new boolean[n];
        // One full-size bitmap is reused for every decode; only the scaled copies are kept, and
        // this bitmap is recycled after the loop.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            CameraActivity.invokeGetFrame(i, frame, 0);
            mAdapter.add(Bitmap.createScaledBitmap(frame, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true));
        }
        frame.recycle();
    }

    /**
     * Refuses when nothing is marked or when every frame is; otherwise deletes from the last
     * marked index down, so the indices still to delete keep their meaning.
     */
    private void deleteMarked() {
        int marked = 0;
        for (boolean m : mMarked) {
            if (m) marked++;
        }
        if (marked == 0) {
            Helper.showMessage(this, R.string.edit_none_marked);
            return;
        }
        if (marked == mMarked.length) {
            Helper.showMessage(this, R.string.edit_keep_one);
            return;
        }
        // With frames 1 and 3 marked, index 3 goes first, so index 1 still names the right frame.
        for (int i = mMarked.length - 1; i >= 0; i--) {
            if (mMarked[i]) CameraActivity.invokeDeleteFrame(i);
        }
        // Reloading rebuilds the thumbnails from the shrunken set and clears all marks.
        loadThumbs();
    }
}
