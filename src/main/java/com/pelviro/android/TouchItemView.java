package com.pelviro.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An item laid over the picture: its centre and size are fractions of the picture, so it lands at
 * the same relative place on screen and on the exported frames. This one draws a picture resource.
 */
public class TouchItemView {
	protected TouchView mParent;
	protected float mX = 0.5f;
	protected float mY = 0.5f;
	// width for a picture, height of the letters for a text, as a fraction of the picture
	protected float mSize = 0.3f;
	private int mDrawableId;
	private Bitmap mBitmap;

	public TouchItemView(TouchView parent, int drawableId) {
		mParent = parent;
		mDrawableId = drawableId;
	}

	/** The rectangle the item covers when the picture fills area. */
	RectF getBounds(Resources res, Paint paint, RectF area) {
		// The bitmap is decoded on first use and kept, so the id must name a decodable bitmap.
		if (mBitmap == null)
			mBitmap = BitmapFactory.decodeResource(res, mDrawableId);
		float w = mSize * area.width();
		// The height follows the bitmap's ratio. In a 480-wide area, 0.3 gives 144 px, and a
		// 200x100 bitmap then gets 72 px.
		float h = w * mBitmap.getHeight() / mBitmap.getWidth();
		float x = area.left + mX * area.width();
		float y = area.top + mY * area.height();
		return new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
	}

	void draw(Resources res, Canvas canvas, Paint paint, RectF area) {
		// getBounds also loads mBitmap before it is drawn.
		RectF r = getBounds(res, paint, area);
		canvas.drawBitmap(mBitmap, null, r, paint);
	}

	/**
	 * dx and dy are fractions of the picture and are not clamped.
	 */
	void moveBy(float dx, float dy) {
		mX += dx;
		mY += dy;
		changed();
	}

	protected void changed() {
		// Every change goes through the parent, which redraws and notifies its listener.
		mParent.itemChanged();
	}
}
