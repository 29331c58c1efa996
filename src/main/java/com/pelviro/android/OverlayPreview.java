/*
 * Overlay drawn over a camera preview. It draws an optional rule-of-thirds grid in translucent
 * white and, in square mode, black bars that mask the view down to a centered square. Each setter
 * invalidates the view so the change is redrawn.
 */
package com.pelviro.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class OverlayPreview extends View
{
    private boolean mIsSquare = false;
    private boolean mUseGrid = true;

	public OverlayPreview(Context context) {
		super(context);
	}
	   
	public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setUseGrid(boolean flag)
    {
        mUseGrid = flag;
        invalidate();
    }

    public void setSquare(boolean flag)
    {
        mIsSquare = flag;
        invalidate();
    }

    public boolean isSquare()
    {
        return mIsSquare;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    	// Half the difference between the longer and shorter side. For a 1080x1920 view this is
    	// 420, so bars of 420 pixels leave a 1080x1080 square.
    	int offset = (Math.max(getWidth(), getHeight()) - Math.min(getWidth(), getHeight())) /2;
    	Paint paint = new Paint();
    	paint.setColor(Color.BLACK);
    	
    	if (mUseGrid) {
	    	// The alpha byte 0x88 makes the grid lines semi-transparent white.
	    	paint.setColor(0x88FFFFFF);
	    	canvas.drawLine(getWidth()/3, 0, getWidth()/3, getHeight(), paint);
	    	canvas.drawLine(getWidth()*2/3, 0, getWidth()*2/3, getHeight(), paint);
	    	canvas.drawLine(0, getHeight()/3, getWidth(), getHeight()/3, paint);
	    	canvas.drawLine(0, getHeight()*2/3, getWidth(), getHeight()*2/3, paint);
    	}
    	
    	// black bars that mask the preview down to a centered square
    	paint.setColor(Color.BLACK);
    	Rect top = null;
    	Rect bottom = null;
    	// In portrait the bars go at the top and bottom, otherwise at the left and right.
    	if (getWidth() < getHeight()) {
    		top = new Rect(0, 0, getWidth(), offset);
    		bottom = new Rect(0, getHeight()-offset, getWidth(), getHeight());
    	}
    	else {
    		top = new Rect(0, 0, offset, getHeight());
    		bottom = new Rect(getWidth()-offset, 0, getWidth(), getHeight());
    	}
    	
    	if (mIsSquare) {
	    	canvas.drawRect(top, paint);
	    	canvas.drawRect(bottom, paint);
    	}

    }

}
