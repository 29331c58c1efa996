package com.pelviro.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

/**
 * Base of the edit screen's picture lists, whose items are squares of 64 dp.
 */
@SuppressWarnings("deprecation")
abstract class ThumbAdapter extends BaseAdapter {
	protected Context mContext;
	protected int mSize;

	ThumbAdapter(Context c) {
		mContext = c;
		// 64 dp becomes whole pixels, e.g. density 2 gives 128 px and density 1.5 gives 96 px.
		mSize = (int) (64 * c.getResources().getDisplayMetrics().density);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// The item id is the position.
		return position;
	}

	protected <T extends View> T sized(T v) {
		v.setLayoutParams(new Gallery.LayoutParams(mSize, mSize));
		return v;
	}

	protected TextView textItem(View convertView) {
		// Only new views get the square size, while gravity and colour are set on every call.
		TextView v = convertView != null ? (TextView) convertView : sized(new TextView(mContext));
		v.setGravity(Gravity.CENTER);
		v.setTextColor(Color.WHITE);
		return v;
	}
}
