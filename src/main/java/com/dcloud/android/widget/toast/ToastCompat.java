/*
 * Wraps a single android.widget.Toast made by makeText and passes gravity and show straight to it;
 * the private constructor leaves makeText as the only way to get one.
 */
package com.dcloud.android.widget.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast, over Android's Toast.
 */
public class ToastCompat {
    private final Toast mToast;

    private ToastCompat(Toast toast) {
        mToast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        mToast.show();
    }
}
