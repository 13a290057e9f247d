/*
 * Small builder around AlertDialog: the setters return this so calls chain, and show builds and
 * displays a new dialog each time it is called, using title and content as they are then. The
 * listener field is read only when a button is pressed, so a setListener after show still takes
 * effect.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * An alert on an activity with an OK and a Cancel button; the listener hears which was pressed.
 */
public class SuperDialog {
    public interface onDialogClickListener {
        /**
         * OK is true only for the positive button; id is the raw DialogInterface button constant,
         * negative for both buttons.
         */
        void click(boolean OK, int id);
    }

    private final Activity activity;
    private String title;
    private String content;
    private onDialogClickListener listener;

    public SuperDialog(Activity activity) {
        this.activity = activity;
    }

    public SuperDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SuperDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public SuperDialog setListener(onDialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.click(which == DialogInterface.BUTTON_POSITIVE, which);
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .show();
    }
}
