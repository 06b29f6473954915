package com.android.carhome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * The content provider of the workspace items. It keeps them in the table "favorites" of the
 * SQLite database "carhome.db". A new database is filled with the default items of
 * R.xml.default_carhome.
 *
 * URIs: content://AUTHORITY/favorites (all items) and content://AUTHORITY/favorites/ID (one
 * item), with AUTHORITY the string resource provider_authority.
 */
public class CarHomeProvider extends ContentProvider {
    private static final String TAG = "CarHome.Provider";

    static final String DATABASE_NAME = "carhome.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_FAVORITES = "favorites";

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

    /**
     * The authority, the same as the string resource provider_authority (a constant is needed
     * here, before any context exists).
     */
    static final String AUTHORITY = "com.android.carhome.settings";

    /** The URI of all workspace items. Append an id for one item. */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES);

    private static final int MATCH_FAVORITES = 1;
    private static final int MATCH_FAVORITE_ID = 2;

    private static final String TYPE_DIR = "vnd.android.cursor.dir/vnd.carhome.favorite";
    private static final String TYPE_ITEM = "vnd.android.cursor.item/vnd.carhome.favorite";

    private UriMatcher mUriMatcher;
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
            loadFavorites(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only one version so far: start over with the defaults.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
            onCreate(db);
        }

        /**
         * Inserts the default items of all four screens.
         */
        private void loadFavorites(SQLiteDatabase db) {
            final ArrayList<ContentValues> favorites = ConfigParser.parseFavorites(mContext, 3);
            // onCreate already runs inside a transaction of the helper.
            for (ContentValues values : favorites) {
                if (db.insert(TABLE_FAVORITES, null, values) < 0) {
                    Log.e(TAG, "cannot insert the default item " + values);
                }
            }
        }
    }

    /**
     * The table, the selection and its arguments that a URI and the caller's selection give.
     */
    private static class SqlArguments {
        final String where;
        final String[] args;

        SqlArguments(Uri uri, int match, String selection, String[] selectionArgs) {
            if (match == MATCH_FAVORITE_ID) {
                // The id goes in as an argument, never into the SQL text.
                final String id = Long.toString(ContentUris.parseId(uri));
                if (TextUtils.isEmpty(selection)) {
                    where = COLUMN_ID + "=?";
                    args = new String[] {id};
                } else {
                    where = COLUMN_ID + "=? AND (" + selection + ")";
                    final int extra = selectionArgs != null ? selectionArgs.length : 0;
                    args = new String[extra + 1];
                    args[0] = id;
                    if (extra > 0) {
                        System.arraycopy(selectionArgs, 0, args, 1, extra);
                    }
                }
            } else {
                where = selection;
                args = selectionArgs;
            }
        }
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        String authority = context.getString(R.string.provider_authority);
        if (TextUtils.isEmpty(authority)) {
            authority = AUTHORITY;
        }
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, TABLE_FAVORITES, MATCH_FAVORITES);
        matcher.addURI(authority, TABLE_FAVORITES + "/#", MATCH_FAVORITE_ID);

        synchronized (this) {
            mUriMatcher = matcher;
            mOpenHelper = new DatabaseHelper(context);
        }
        return true;
    }

    /**
     * Closes the database and deletes its file. The next {@link #onCreate()} opens a new one,
     * filled with the default items.
     */
    public void deleteDatabase() {
        synchronized (this) {
            if (mOpenHelper != null) {
                mOpenHelper.close();
                mOpenHelper = null;
            }
        }
        getContext().deleteDatabase(DATABASE_NAME);
    }

    /**
     * Returns the open database, reopening it after {@link #deleteDatabase()}.
     */
    private SQLiteDatabase getDatabase() {
        DatabaseHelper helper;
        synchronized (this) {
            if (mOpenHelper == null) {
                mOpenHelper = new DatabaseHelper(getContext());
            }
            helper = mOpenHelper;
        }
        return helper.getWritableDatabase();
    }

    /**
     * Returns the kind of the URI, or throws for a URI of no table of this provider.
     */
    private int match(Uri uri) {
        final int match;
        synchronized (this) {
            match = mUriMatcher.match(uri);
        }
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        final int match;
        synchronized (this) {
            match = mUriMatcher.match(uri);
        }
        switch (match) {
            case MATCH_FAVORITES:
                return TYPE_DIR;
            case MATCH_FAVORITE_ID:
                return TYPE_ITEM;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SqlArguments args = new SqlArguments(uri, match(uri), selection, selectionArgs);
        final Cursor c = getDatabase().query(TABLE_FAVORITES, projection, args.where, args.args,
                null, null, sortOrder);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != MATCH_FAVORITES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        final long rowId = getDatabase().insert(TABLE_FAVORITES, null, values);
        if (rowId < 0) {
            return null;
        }
        final Uri itemUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri, match(uri), selection, selectionArgs);
        final int count = getDatabase().update(TABLE_FAVORITES, values, args.where, args.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri, match(uri), selection, selectionArgs);
        final int count = getDatabase().delete(TABLE_FAVORITES, args.where, args.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
