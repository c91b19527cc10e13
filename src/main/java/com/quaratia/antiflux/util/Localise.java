/*
 * Keeps one global table of translated strings loaded from localise/<language>.json. get returns
 * the translation for a key, or the key itself when none is found.
 */
package com.quaratia.antiflux.util;

import android.content.Context;

import com.quaratia.antiflux.engine.GLUtil;

public class Localise {
    public static final String LOCALISE_FILENAME_PATH = "localise/";
    public static String language = "en";
    public static JsonHelper.JsonValue textDB;

    public static void loadLanguage(Context context) {
        final String fileName = LOCALISE_FILENAME_PATH + language + ".json";
        textDB = JsonHelper.loadJSON(context, fileName);
        GLUtil._assert(textDB!=null);
    }

    /**
     * Sets the language before loading, so later reloads use it.
     */
    public static void loadLanguage(Context context, final String l) {
        language = l;
        loadLanguage(context);
    }

    /**
     * A null key gives an empty string; with no table loaded, the key comes back unchanged.
     */
    public static String get(String key) {
        if(key == null) key = "";
        else {
            if (textDB != null) {
                String val = textDB.getString(key, key);
                if (val != null) key = val;
            }
        }
        return key;
    }
}
