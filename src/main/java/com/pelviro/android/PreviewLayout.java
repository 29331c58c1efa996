/*
 * ViewGroup that takes all the space offered and gives every child the same exact box, either a
 * square or the largest 3:4 portrait rectangle that fits, centered in the layout. Each child's
 * margins then inset it within that box. Changing the square mode triggers a new layout only when
 * the value actually changes.
 */
package com.pelviro.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PreviewLayout extends ViewGroup {

    private int mChildWidth;
    private int mChildHeight;
    private boolean mIsSquare = false;

	public PreviewLayout(Context context) {
		super(context);
	}
	   
	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public void setSquare(boolean square)
    {
        if (mIsSquare != square) {
            mIsSquare = square;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mw = View.MeasureSpec.getMode(widthMeasureSpec);
        int mh = View.MeasureSpec.getMode(heightMeasureSpec);

        int sw = View.MeasureSpec.getSize(widthMeasureSpec);
        int sh = View.MeasureSpec.getSize(heightMeasureSpec);

        // Measuring needs at least one bounded axis, because the child box is derived from the
        // offered sizes.
        if (mw == View.MeasureSpec.UNSPECIFIED && mh == View.MeasureSpec.UNSPECIFIED) {
            throw new IllegalArgumentException("Layout must be constrained on at least one axis");
        }

        // The layout itself always reports the full offered size, and the children are sized
        // inside it.
        setMeasuredDimension(resolveSize(sw, widthMeasureSpec), resolveSize(sh, heightMeasureSpec));

        // children get a square, or the largest 3:4 portrait area that fits
        if (mIsSquare) {
            mChildWidth = mChildHeight = Math.min(sw, sh);
        } else {
            // For 1080x1920, 1920*3/4 is 1440, which is more than 1080, so the child box is
            // 1080x1440. For 1200x1200, 900 does not exceed 1200, so the box is 900x1200.
            if ((sh * 3 / 4) > sw) {
            	mChildWidth = sw;
            	mChildHeight = sw * 4 / 3;
            } else {
                mChildWidth = sh * 3 / 4;
                mChildHeight = sh;
            }
        }

        // EXACTLY specs force every child to the computed box, whatever its own layout parameters
        // ask for.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(mChildWidth, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(mChildHeight, View.MeasureSpec.EXACTLY);

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View v = getChildAt(i);
            v.measure(widthSpec, heightSpec);
        }
    }


    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Each generator returns MarginLayoutParams because onLayout casts every child's
        // parameters to that type to read its margins.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            final View v = getChildAt(i);

            if (v.getVisibility() != View.GONE) {
                final ViewGroup.MarginLayoutParams lps = (MarginLayoutParams) v.getLayoutParams();
                // Centers the box in the layout's bounds. Subtracting the right and bottom margins
                // from the far edges shrinks the child within the box rather than shifting it.
                final int x = (r - l - mChildWidth) / 2; 
                final int y = (b - t - mChildHeight) / 2; 

                v.layout(x + lps.leftMargin, y + lps.topMargin, x + mChildWidth - lps.rightMargin, y + mChildHeight - lps.bottomMargin);
            }
        }
    }

 
}
