package com.pelviro.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The stickers that can be put on the picture. The last ones are for the Pro edition only.
 */
public class StickerAdapter extends ThumbAdapter {
	private static final int[] STICKERS = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3,
		R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6};
	/**
	 * Positions from FIRST_PRO to the end, here 4 and 5, are the Pro stickers.
	 */
	private static final int FIRST_PRO = 4;

	public StickerAdapter(Context c) {
		super(c);
	}

	public static int getSticker(int position) {
		// The position must be from 0 to 5.
		return STICKERS[position];
	}

	public static boolean isPro(int position) {
		// A Pro sticker is locked only while Config.isPro is false.
		return position >= FIRST_PRO && !Config.isPro;
	}

	public int getCount() {
		return STICKERS.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = textItem(convertView);
		v.setBackgroundResource(STICKERS[position]);
		// The empty text clears the label a recycled view may still show.
		v.setText(isPro(position) ? mContext.getString(R.string.sticker_pro) : "");
		return v;
	}
}
