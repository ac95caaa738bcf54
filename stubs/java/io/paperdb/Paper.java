/*
 * Stand-in for Paper (io.paperdb), which is not served here: a small key-value store in the
 * app's files, with only the calls that this app makes.
 */
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {
    private static File directory;

    public static void init(Context context) {
        directory = new File(context.getFilesDir(), "io.paperdb");
        directory.mkdirs();
    }
}
