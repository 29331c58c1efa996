package com.pelviro.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontally scrolling list of the edit screen (effects, colours, frames, stickers).
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	/**
	 * This is the only constructor, so the view can be created only from a layout.
	 */
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
