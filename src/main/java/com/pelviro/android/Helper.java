package com.pelviro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class Helper {
    public static void startButtonAnim(Activity activity, View view) {
        startButtonAnim(activity, view, 0);
    }

    /**
     * Plays a short press on the view: variant 0 shrinks it a little, any other variant swells it.
     */
    public static void startButtonAnim(Activity activity, View view, int variant) {
        float scale = variant == 0 ? 0.9f : 1.1f;
        // The pivot is the view's centre, so the view shrinks or swells in place.
        Animation anim = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(100);
        // One REVERSE repeat plays the scale back to 1, so a press lasts 200 ms in all.
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }

    public static void showMessage(Context context, int id) {
        showMessage(context, context.getString(id));
    }

    public static void showMessage(Context context, String message) {
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
