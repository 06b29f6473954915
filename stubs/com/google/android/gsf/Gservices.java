/*
 * A stand-in for the Google services framework's settings reader, which is not available outside
 * that framework. It reads the framework's settings provider when one is installed and falls
 * back to the caller's default otherwise.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads string settings of the services framework.
 */
public class Gservices {
    /** The settings provider of the services framework. */
    private static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    /** Column 1 of a row holds the value; column 0 holds the key. */
    private static final int COLUMN_VALUE = 1;

    private Gservices() {
    }

    /**
     * Returns the value stored under the key.
     *
     * @param resolver The resolver used to query the settings provider.
     * @param key The name of the setting.
     * @param defValue The value returned when the provider is missing, has no row for the key, or
     *        stores null for it, or when the query fails.
     * @return The stored value, else defValue.
     */
    public static String getString(ContentResolver resolver, String key, String defValue) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CONTENT_URI, null, null, new String[] {key}, null);
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() <= COLUMN_VALUE) {
                return defValue;
            }
            final String value = cursor.getString(COLUMN_VALUE);
            return value != null ? value : defValue;
        } catch (RuntimeException e) {
            // A failing or misbehaving provider is treated like a missing one.
            return defValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
