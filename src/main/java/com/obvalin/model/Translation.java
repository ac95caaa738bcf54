package com.obvalin.model;

import java.util.HashMap;

/**
 * The server's texts for one language, keyed by string resource name.
 */
public class Translation {
    private HashMap<String, String> strings;

    public HashMap<String, String> getStrings() {
        return strings;
    }
}
