package com.obvalin.appdata;

import android.content.Context;

import java.util.Map;

/**
 * Looks up a string resource, preferring the translation fetched from the server for the
 * resource's name.
 */
public class Restring {

    public static String getString(Context context, int resId) {
        if (context == null)
            return null;
        Map<String, String> strings = AppManager.getInstance().getLanguageStrings(context);
        if (strings != null) {
            String translated = strings.get(context.getResources().getResourceEntryName(resId));
            if (translated != null && !translated.isEmpty())
                return translated;
        }
        return context.getString(resId);
    }
}
