/*
 * Mirrors ProgressDialog.show but returns an LIProgressDialog, applying title, message,
 * indeterminate and cancelable before showing it.
 */
package com.dormedor.aam.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog whose show factory returns this type.
 */
public class LIProgressDialog extends ProgressDialog {

	public LIProgressDialog(Context context) {
		super(context);
	}

	public static LIProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		LIProgressDialog dialog = new LIProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// Shown last so every setting is in place when the dialog appears.
		dialog.show();
		return dialog;
	}
}
