/*
 * Builds and shows an AlertDialog in one call from resource ids, an optional custom view and up to
 * two buttons. The first three methods are overloads that pass null for the view or the negative
 * button and delegate to the full form, which adds each part only when it is given.
 */
package com.ixvario.commons.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Alert dialogs from resource ids: the first button is the positive one, the second the negative
 * one; a button without listener just dismisses, and message 0 means no message. Gives the
 * dialog shown.
 */
public class AlertDialogUtils {

    /**
     * Pairs a button label resource with the listener run when that button is clicked.
     */
    public static class AlertDialogButton {
        public int textResId;
        public DialogInterface.OnClickListener listener;

        public AlertDialogButton(int textResId, DialogInterface.OnClickListener listener) {
            this.textResId = textResId;
            this.listener = listener;
        }
    }

    public static AlertDialog showAlertDialog(Context context, int title, int message, AlertDialogButton positive) {
        return showAlertDialog(context, title, message, null, positive, null);
    }

    public static AlertDialog showAlertDialog(Context context, int title, int message, AlertDialogButton positive, AlertDialogButton negative) {
        return showAlertDialog(context, title, message, null, positive, negative);
    }

    public static AlertDialog showAlertDialog(Context context, int title, int message, View view, AlertDialogButton positive) {
        return showAlertDialog(context, title, message, view, positive, null);
    }

    public static AlertDialog showAlertDialog(Context context, int title, int message, View view, AlertDialogButton positive, AlertDialogButton negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A title of 0 leaves the dialog without a title, as message 0 does for the message.
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        if (positive != null) {
            builder.setPositiveButton(positive.textResId, positive.listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative.textResId, negative.listener);
        }
        // show creates the dialog and displays it, so the returned dialog is already on screen and
        // the caller can dismiss it.
        return builder.show();
    }
}
