/*
 * Opens a dialog whose edit box is prefilled with text. The listener receives the edited text only
 * when OK is pressed; cancelling makes no call.
 */
package com.pelviro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for the text laid over the picture.
 */
public class DialogEditText {
	public interface OnTextEditedListener {
		void textEdited(String text);
	}

	public static void open(Activity activity, String text, final OnTextEditedListener listener) {
		final EditText edit = new EditText(activity);
		edit.setText(text);
		new AlertDialog.Builder(activity).setTitle(R.string.text_title).setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The box is read at the moment OK is pressed, so the listener gets the final
					// text.
					listener.textEdited(edit.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}
}
