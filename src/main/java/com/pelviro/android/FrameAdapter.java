/*
 * Lists the overlay frame drawables for a picker; getFrame maps a list position to its drawable
 * id.
 */
package com.pelviro.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The overlay frames laid over the whole picture. Position 0 stands for no frame.
 */
public class FrameAdapter extends ThumbAdapter {
	/**
	 * The 0 at position 0 takes the place of a resource id, and getView never uses it as one.
	 */
	private static final int[] FRAMES = {0, R.drawable.frame1, R.drawable.frame2, R.drawable.frame3};

	public FrameAdapter(Context c) {
		super(c);
	}

	public static int getFrame(int position) {
		// A position outside 0..3 throws, since the array has four entries.
		return FRAMES[position];
	}

	public int getCount() {
		return FRAMES.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = textItem(convertView);
		v.setText(position == 0 ? mContext.getString(R.string.frame_none) : "");
		if (position == 0)
			v.setBackgroundColor(Color.DKGRAY);
		else
			v.setBackgroundResource(FRAMES[position]);
		return v;
	}
}
