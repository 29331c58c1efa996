package com.pelviro.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Implementers must use the capitalized method name exactly as declared.
 */
public interface OnItemStateChangedListener {

	/**
	 * Called when an item state changed
	 * 
	 * @param parent The AdapterView where the selection happened
	 * @param view The view within the AdapterView that was clicked
	 * @param position The position of the view in the adapter
	 * @param selected The selected state of the view
	 */
	void OnItemStateChanged(AdapterView<?> parent, View view, int position, boolean selected);

}
