/*
 * Adapts a Callback to a dialog button: the click runs it whatever the dialog or which button, so
 * only the button it is set on decides what confirms.
 */
package app.utils;

import android.content.DialogInterface;

import app.data2.Callback;

/**
 * Click listener of a confirmation dialog's button: the click runs the given Callback.
 */
public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final Callback callback;

    public ConfirmDeleteListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.call();
    }
}
