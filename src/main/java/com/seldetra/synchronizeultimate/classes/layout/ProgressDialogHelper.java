/*
 * Thin wrapper around one ProgressDialog with an empty title: callers set its message and show,
 * hide or dismiss it, and failures from those window calls are swallowed.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {
    Context context;
    ProgressDialog dialog;
    String message = "";

    public ProgressDialogHelper(Context context) {
        this.context = context;
        dialog = new ProgressDialog(ProgressDialogHelper.this.context);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
    }

    public ProgressDialogHelper(Context context, boolean is_indeterminate) {
        this.context = context;
        dialog = new ProgressDialog(ProgressDialogHelper.this.context);
        dialog.setTitle("");
        dialog.setIndeterminate(is_indeterminate);
        // A determinate dialog gets the horizontal bar style; the one-argument constructor always
        // gives an indeterminate spinner.
        if (!is_indeterminate) {
            try {
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } catch (Exception ex) {
            }
        }
    }

    public void dismissDialog() {
        // dismiss removes the dialog window, whereas hideDialog only hides it for a later
        // showDialog.
        message = "";
        dialog.setCancelable(true);
        try {
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }

    public void setMessage(String txt) {
        message = "";
        // String concatenation turns a null txt into "null".
        message += txt;
        dialog.setMessage(message);
    }

    public void hideDialog() {
        try {
            dialog.hide();
        } catch (Exception ex) {
        }
    }

    public void showDialog() {
        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

}
