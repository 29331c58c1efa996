/*
 * Scans the root of the assets for font files and shows them in a list dialog, with each row drawn
 * in its own typeface. The chosen file name goes to the listener; cancelling makes no call.
 */
package com.pelviro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fonts in the assets, each written in its own face.
 */
public class DialogFont {
	public interface OnFontSelectedListener {
		void fontSelected(String font);
	}

	public static void open(final Activity activity, final OnFontSelectedListener listener) {
		final List<String> fonts = new ArrayList<String>();
		try {
			// The match on .ttf and .otf ignores case. If listing the assets fails, the dialog
			// opens with an empty list.
			for (String name : activity.getAssets().list(""))
				if (name.toLowerCase().endsWith(".ttf") || name.toLowerCase().endsWith(".otf"))
					fonts.add(name);
		} catch (IOException ignore) {
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fonts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				// The typeface is loaded from its asset again on every getView call, including for
				// recycled rows.
				v.setTypeface(Typeface.createFromAsset(activity.getAssets(), fonts.get(position)));
				return v;
			}
		};
		new AlertDialog.Builder(activity).setTitle(R.string.font_title)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same list that backs the adapter, so the file name of the
					// tapped row is passed.
					listener.fontSelected(fonts.get(which));
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}
}
