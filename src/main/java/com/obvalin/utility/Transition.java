package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Starts screens with the app's slide animations.
 */
public class Transition {

    /**
     * Opens the screen on top of the current one.
     */
    public static void startActivity(Activity activity, Class<?> destination) {
        activity.startActivity(new Intent(activity, destination));
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Moves to the screen and closes the current one.
     */
    public static void transit(Activity activity, Class<?> destination) {
        transit(activity, destination, null);
    }

    public static void transit(Activity activity, Class<?> destination, Bundle extras) {
        Intent intent = new Intent(activity, destination);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        activity.finish();
    }

    /**
     * Opens the screen on top of the current one, which hears its result under the request code.
     */
    public static void transitForResult(Activity activity, Class<?> destination, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, destination);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public static void exit(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
