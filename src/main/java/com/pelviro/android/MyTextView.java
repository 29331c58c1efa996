/*
 * TextView that sets a Roboto typeface from the app's assets when it is constructed. Light is the
 * default, Thin is used when createFont(true) is called, and setBold switches to Bold. Every call
 * skips the asset load in edit mode, so layout editors can still render the view.
 */
package com.pelviro.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	     createFont();
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	     createFont();
	}
	
	public MyTextView(Context context) {
		super(context);
	     createFont();
	}

	public void createFont() {
		createFont(false);
	}
	
	public void createFont(boolean use_thin) {
		if (isInEditMode() == false) {
	        Typeface f = Typeface.createFromAsset(getContext().getAssets(), use_thin?"Roboto-Thin.ttf":"Roboto-Light.ttf");
	        setTypeface(f);
		}			
	}
	public void setBold() {
		if (isInEditMode() == false) {
			Typeface f = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");
			setTypeface(f);
		}			
	}

}
