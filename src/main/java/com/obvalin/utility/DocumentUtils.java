package com.obvalin.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files that the user picks from other apps, copied into the app's own storage.
 */
public class DocumentUtils {

    /**
     * The path of a copy of the picked document, under its own name; null when it can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        String name = uri.getLastPathSegment() == null ? "document" : uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0)
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } catch (Exception ignored) {
        }
        File directory = new File(context.getCacheDir(), "documents");
        directory.mkdirs();
        File file = new File(directory, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (Exception e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
