package com.pelviro.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Lies over the preview and holds the texts and stickers put on the picture. One finger drags the
 * item it touches, a double tap on an item is reported, and every change is reported.
 */
public class TouchView extends View {
	public interface OnItemChangedListener {
		void OnItemChanged();
		void OnItemDoubleTap(TouchItemView item);
	}

	private ArrayList<TouchItemView> mItems = new ArrayList<TouchItemView>();
	private TouchItemView mCurrent;
	private TouchItemView mDragged;
	private float mLastX, mLastY;
	private OnItemChangedListener mListener;
	private GestureDetector mGestures;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The event is consumed only when it lands on an item.
				TouchItemView item = itemAt(e.getX(), e.getY());
				if (item != null && mListener != null)
					mListener.OnItemDoubleTap(item);
				return item != null;
			}
		});
	}

	public void setOnItemChangedListener(OnItemChangedListener listener) {
		mListener = listener;
	}

	public TouchItemTextView addTextItem(String text) {
		// Null or empty text adds nothing.
		if (text == null || text.isEmpty())
			return null;
		TouchItemTextView item = new TouchItemTextView(this, text);
		addItem(item);
		return item;
	}

	public void addBitmapItem(int drawableId) {
		addItem(new TouchItemView(this, drawableId));
	}

	private void addItem(TouchItemView item) {
		// Items draw in list order, so the new item is on top and becomes the selected one.
		mItems.add(item);
		mCurrent = item;
		itemChanged();
	}

	public void removeCurrentItem() {
		if (mCurrent != null) {
			mItems.remove(mCurrent);
			// The selection passes to the most recently added item left, or to none.
			mCurrent = mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
			itemChanged();
		}
	}

	public TouchItemTextView getFirstTextItem() {
		for (TouchItemView item : mItems)
			if (item instanceof TouchItemTextView)
				return (TouchItemTextView) item;
		return null;
	}

	public int itemsCount() {
		return mItems.size();
	}

	/** Draws every item over a whole exported frame. */
	public void drawItems(Resources res, Canvas canvas, Paint paint) {
		// Exported frames use the whole canvas as the area, while the preview uses pictureArea.
		// The stored fractions put an item at the same place in both.
		RectF area = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		for (TouchItemView item : mItems)
			item.draw(res, canvas, paint, area);
	}

	void itemChanged() {
		invalidate();
		if (mListener != null)
			mListener.OnItemChanged();
	}

	/** Where the preview shows the picture: the frame size fitted into this view, centred. */
	private RectF pictureArea() {
		float w = getWidth(), h = getHeight();
		int fw = CameraActivity.invokeGetFrameWidth(), fh = CameraActivity.invokeGetFrameHeight();
		// Until a frame size is known, the whole view counts as the picture.
		if (fw <= 0 || fh <= 0)
			return new RectF(0, 0, w, h);
		// For example, a 1080x1920 view and a 480x640 frame give scale 2.25, a picture of
		// 1080x1440, and a top edge at 240.
		float scale = Math.min(w / fw, h / fh);
		return new RectF((w - fw * scale) / 2, (h - fh * scale) / 2, (w + fw * scale) / 2, (h + fh * scale) / 2);
	}

	private TouchItemView itemAt(float x, float y) {
		RectF area = pictureArea();
		// The loop walks backwards so the topmost item, the one drawn last, wins.
		for (int i = mItems.size() - 1; i >= 0; i--)
			if (mItems.get(i).getBounds(getResources(), new Paint(mPaint), area).contains(x, y))
				return mItems.get(i);
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF area = pictureArea();
		for (TouchItemView item : mItems)
			item.draw(getResources(), canvas, mPaint, area);
		// The yellow outline appears only in the preview; drawItems never draws it.
		if (mCurrent != null) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.YELLOW);
			canvas.drawRect(mCurrent.getBounds(getResources(), new Paint(mPaint), area), p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every event reaches the detector first, so double taps work alongside dragging.
		mGestures.onTouchEvent(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragged = itemAt(e.getX(), e.getY());
			if (mDragged != null) {
				mCurrent = mDragged;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragged != null) {
				RectF area = pictureArea();
				// The pixel movement becomes picture fractions. The delta is measured from the
				// previous event, which includes the DOWN.
				mDragged.moveBy((e.getX() - mLastX) / area.width(), (e.getY() - mLastY) / area.height());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragged = null;
			break;
		}
		mLastX = e.getX();
		mLastY = e.getY();
		// Every event is consumed so that MOVE and UP keep arriving.
		return true;
	}
}
