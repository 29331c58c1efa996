package com.pelviro.android;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A line of text laid over the picture.
 */
public class TouchItemTextView extends TouchItemView {
	private String mText;
	private int mColor = Color.WHITE;
	private Typeface mTypeface = Typeface.DEFAULT;

	public TouchItemTextView(TouchView parent, String text) {
		// Drawable id 0 is never decoded because getBounds is overridden.
		super(parent, 0);
		mText = text;
		// By default the text is centred across the picture, 85% of the way down, with letters 12%
		// of the picture's height.
		mY = 0.85f;
		mSize = 0.12f;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		changed();
	}

	public void setColor(int color) {
		mColor = color;
		changed();
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
		changed();
	}

	@Override
	RectF getBounds(Resources res, Paint paint, RectF area) {
		paint.setColor(mColor);
		paint.setTypeface(mTypeface);
		// The text size follows the area's height, so the preview and the exported frames keep the
		// same proportions.
		paint.setTextSize(mSize * area.height());
		float w = paint.measureText(mText);
		float h = paint.descent() - paint.ascent();
		float x = area.left + mX * area.width();
		float y = area.top + mY * area.height();
		// The box runs from ascent to descent, centred on the item's point.
		return new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
	}

	@Override
	void draw(Resources res, Canvas canvas, Paint paint, RectF area) {
		// A copy keeps this text's colour, typeface and size out of the paint shared with other
		// items.
		Paint p = new Paint(paint);
		RectF r = getBounds(res, p, area);
		// The baseline sits one descent above the bottom of the box.
		canvas.drawText(mText, r.left, r.bottom - p.descent(), p);
	}
}
