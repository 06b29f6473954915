package com.android.carhome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The content provider of the workspace items. It keeps them in the table "favorites" of the
 * SQLite database "carhome.db". A new database is filled with the default items of
 * R.xml.default_carhome.
 *
 * URIs: content://AUTHORITY/favorites (all items) and content://AUTHORITY/favorites/ID (one
 * item), with AUTHORITY the string resource provider_authority, com.android.carhome.settings.
 */
public class CarHomeProvider extends ContentProvider {
    private static final String DATABASE_NAME = "carhome.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FAVORITES = "favorites";

    // column names, also the keys of the ContentValues that ConfigParser returns
    static final String COLUMN_ID = "_id";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_INTENT = "intent";
    static final String COLUMN_ITEM_TYPE = "itemType";
    static final String COLUMN_ACTION = "action";
    static final String COLUMN_SCREEN = "screen";
    static final String COLUMN_POSITION = "position";
    static final String COLUMN_FIXED = "fixed";
    static final String COLUMN_ICON_PACKAGE = "iconPackage";
    static final String COLUMN_ICON_RESOURCE = "iconResource";
    static final String COLUMN_ICON = "icon";

    /** The URI of all workspace items. Append an id for one item. */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.carhome.settings/" + TABLE_FAVORITES);

    private DatabaseHelper mOpenHelper;

    /**
     * Opens and, the first time, fills the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Creates the table and inserts the default items of all four screens.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_TITLE + " TEXT,"
                    + COLUMN_INTENT + " TEXT,"
                    + COLUMN_ITEM_TYPE + " INTEGER,"
                    + COLUMN_ACTION + " TEXT,"
                    + COLUMN_SCREEN + " INTEGER,"
                    + COLUMN_POSITION + " INTEGER,"
                    + COLUMN_FIXED + " INTEGER NOT NULL DEFAULT 0,"
                    + COLUMN_ICON_PACKAGE + " TEXT,"
                    + COLUMN_ICON_RESOURCE + " TEXT,"
                    + COLUMN_ICON + " BLOB"
                    + ");");
            // onCreate already runs inside a transaction of the helper.
            for (ContentValues values : ConfigParser.parseFavorites(mContext, 3)) {
                db.insert(TABLE_FAVORITES, null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only version 1.
        }
    }

    /**
     * The selection of a URI: for one item "_id=?" with its id as the argument, never in the
     * SQL text (the app gives no further selection then); for all items the caller's.
     */
    private static class SqlArguments {
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() == 2) {
                where = COLUMN_ID + "=?";
                args = new String[] {uri.getLastPathSegment()};
            } else {
                where = selection;
                args = selectionArgs;
            }
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Closes the database and deletes its file. The next {@link #onCreate()} opens a new one,
     * filled with the default items.
     */
    public void deleteDatabase() {
        mOpenHelper.close();
        getContext().deleteDatabase(DATABASE_NAME);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() == 2
                ? "vnd.android.cursor.item/vnd.carhome.favorite"
                : "vnd.android.cursor.dir/vnd.carhome.favorite";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        return mOpenHelper.getWritableDatabase().query(TABLE_FAVORITES, projection, args.where,
                args.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_FAVORITES, null,
                values);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        return mOpenHelper.getWritableDatabase().update(TABLE_FAVORITES, values, args.where,
                args.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        return mOpenHelper.getWritableDatabase().delete(TABLE_FAVORITES, args.where,
                args.args);
    }
}
