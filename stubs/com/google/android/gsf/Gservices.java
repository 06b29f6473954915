package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * A stand-in for the Google services framework's settings reader, which is not available outside
 * that framework: it reads the framework's settings provider when one is installed.
 */
public class Gservices {
    /** The settings provider of the services framework. */
    private static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    private Gservices() {
    }

    /**
     * Returns the value stored under the key (column 1 of its row; column 0 holds the key).
     *
     * @param resolver The resolver used to query the settings provider.
     * @param key The name of the setting.
     * @param defValue The value returned when the provider is missing or has no row for the key.
     * @return The stored value, else defValue.
     */
    public static String getString(ContentResolver resolver, String key, String defValue) {
        final Cursor cursor = resolver.query(CONTENT_URI, null, null, new String[] {key}, null);
        if (cursor == null) {
            return defValue;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(1) : defValue;
        } finally {
            cursor.close();
        }
    }
}
