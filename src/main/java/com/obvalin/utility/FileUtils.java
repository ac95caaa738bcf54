/*
 * Holds a lazily made shared instance whose delete returns false for a file that is absent or
 * cannot be removed.
 */
package com.obvalin.utility;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
    private static FileUtils fileUtils;

    public static FileUtils getInstance() {
        if (fileUtils == null)
            fileUtils = new FileUtils();
        return fileUtils;
    }

    public boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }
}
