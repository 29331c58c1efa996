/*
 * ImageView that positions its drawable with a matrix so that a bitmap of the given size is
 * letterboxed and centered inside the view.
 */
package com.pelviro.android;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyImageView(Context context) {
		super(context);
	}
	
	/**
	 * The first scale maps a 512-unit drawable onto the whole view. sx and sy then shrink one axis
	 * to keep the bitmap's aspect ratio, and the translation centers the result. For a 1000x1000
	 * view and a 400x800 bitmap, h is 2000, which is more than 1000, so w becomes 500, sx is 0.5,
	 * sy is 1, and the offset is (250, 0). The view must already be laid out, because getWidth and
	 * getHeight return zero before layout.
	 */
	public void setSize(int bitmap_width, int bitmap_height) {
		setScaleType(ScaleType.MATRIX);
		Matrix matrix = new Matrix();
		float size = 512;
		float sx = 1.f;
		float view_w = getWidth();
		float view_h = getHeight();
		// fit the bitmap to the view width first, then to the height if it is too tall
		float h = bitmap_height * view_w / bitmap_width;
		float w = view_w;
		float sy = h/view_h;
		if (h > view_h) {
			h = view_h;
			w = bitmap_width * view_h / bitmap_height;
			sy = 1.f;
			sx = w/view_w;
		}
		matrix.postScale(view_w/size, view_h/size);
		matrix.postScale(sx, sy);
		matrix.postTranslate((view_w - w) / 2, (view_h - h) / 2);
		setImageMatrix(matrix);	
	}

}
