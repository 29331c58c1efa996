/*
 * Builds one thumbnail per colour effect on first display, drawing frame 0 of the recorded set
 * through invokeGetFrame and caching the result by position.
 */
package com.pelviro.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One thumbnail for each colour effect of the frame engine: the first frame drawn with that effect.
 * The current effect is marked.
 */
public class EffectThumbnailAdapter extends ThumbAdapter {
	private int mCurrent = 0;
	private Bitmap[] mThumbs;

	public EffectThumbnailAdapter(Context c) {
		super(c);
		mThumbs = new Bitmap[CameraActivity.invokeGetEffectCount()];
	}

	public void setCurrentIndex(int index) {
		mCurrent = index;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mThumbs.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView v = convertView != null ? (ImageView) convertView : sized(new ImageView(mContext));
		v.setPadding(4, 4, 4, 4);
		// A thumbnail stays null and is retried on a later getView while the set is empty or frame
		// 0 cannot be drawn.
		if (mThumbs[position] == null) {
			int w = CameraActivity.invokeGetFrameWidth(), h = CameraActivity.invokeGetFrameHeight();
			if (w > 0 && h > 0) {
				// The longer side gets mSize and the other is proportional: a 480x640 set with
				// mSize 100 gives 75x100.
				Bitmap bm = Bitmap.createBitmap(w >= h ? mSize : mSize * w / h, w >= h ? mSize * h / w : mSize, Bitmap.Config.ARGB_8888);
				if (CameraActivity.invokeGetFrame(0, bm, position) == 0)
					mThumbs[position] = bm;
			}
		}
		v.setImageBitmap(mThumbs[position]);
		v.setBackgroundColor(position == mCurrent ? 0xFFFF6F00 : 0);
		return v;
	}
}
