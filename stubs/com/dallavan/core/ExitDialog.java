// Stands in for the exit dialog of the maker's in-house ad library (not served): here a plain
// "Exit the app?" AlertDialog without any ad.
package com.dallavan.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ExitDialog {

    private final Context context;
    private final ExitListener listener;
    private final boolean cancelable;

    private ExitDialog(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.cancelable = builder.cancelable;
    }

    /** Shows the dialog; returns true when it was shown (false if the activity is finishing). */
    public boolean show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setMessage("Exit the app?")
                .setCancelable(cancelable)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }

    public static class Builder {
        private final Context context;
        private final ExitListener listener;
        private boolean cancelable = true;

        /** adUnitId is accepted and ignored: no ad is loaded. */
        public Builder(Context context, String adUnitId, ExitListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ExitDialog build() {
            return new ExitDialog(this);
        }
    }
}
