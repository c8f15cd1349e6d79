package com.ksy.statlibrary.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Kingsoft's preference helper: values are kept for the life of the process.
 */
public class PreferenceUtil {
    private static final Map<String, String> values = new HashMap<String, String>();

    public static synchronized void commitString(String key, String value) {
        values.put(key, value);
    }

    public static synchronized String getString(String key, String defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }
}
