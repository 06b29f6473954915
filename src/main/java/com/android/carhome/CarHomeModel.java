package com.android.carhome;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The data model of the workspace. It loads the stored items from the {@link CarHomeProvider}
 * on a worker thread and binds them to its {@link Callbacks} (the CarHome activity) on the main
 * thread. It also stores new, moved and deleted items, and as a receiver of the package
 * broadcasts it tells the callbacks about added, updated and removed applications.
 */
public class CarHomeModel extends BroadcastReceiver {
    private static final String TAG = "CarHome.Model";

    /**
     * What the model tells the workspace. All methods are called on the main thread.
     */
    public interface Callbacks {
        /** A load is about to bind its items: the workspace is emptied. */
        void startBinding();

        /**
         * Binds the items start to end of the list, both inclusive. One call per screen, in
         * screen order.
         */
        void bindItems(ArrayList<ItemInfo> items, int start, int end);

        /** All items of the load are bound. */
        void finishBindingItems();

        /** The load ended; false when the items could not be read. */
        void loaderFinished(boolean success);

        /** Applications were installed. */
        void bindAppsAdded(ArrayList<ApplicationInfo> apps);

        /** Applications were updated or changed: their icons may differ. */
        void bindAppsUpdated(ArrayList<ApplicationInfo> apps);

        /**
         * A package was removed. Each ApplicationInfo holds the package name with an empty
         * class name.
         */
        void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent);

        /** @return The screen the workspace shows. */
        int getCurrentWorkspaceScreen();
    }

    private final IconCache mIconCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Set, cleared and read on the main thread only, as are the loader task and its flag. */
    private Callbacks mCallbacks;
    private LoaderTask mLoaderTask;

    /**
     * @param iconCache The icon cache of the application.
     */
    CarHomeModel(IconCache iconCache) {
        mIconCache = iconCache;
    }

    /**
     * Points the model at new callbacks. Null clears them.
     */
    void initialize(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Starts loading the stored items on a worker thread; they are bound to the current
     * callbacks on the main thread. A running load is stopped first. Without callbacks
     * nothing is loaded.
     *
     * @param context The context the items are read with.
     * @param isLaunching True when the activity starts: the load runs at normal priority.
     *                    False for a reload: it runs at background priority.
     */
    public void startLoader(Context context, boolean isLaunching) {
        stopLoader();
        if (mCallbacks != null) {
            mLoaderTask = new LoaderTask(context.getApplicationContext(), isLaunching);
            new Thread(mLoaderTask, "CarHomeLoader").start();
        }
    }

    /**
     * Stops a running load: nothing more of it is bound.
     */
    public void stopLoader() {
        if (mLoaderTask != null) {
            mLoaderTask.mStopped = true;
            mLoaderTask = null;
        }
    }

    /**
     * Loads the items on its thread and posts their binding to the main thread.
     */
    private class LoaderTask implements Runnable {
        private final Context mTaskContext;
        private final boolean mIsLaunching;

        /** Set by stopLoader; the binding on the main thread then does nothing. */
        boolean mStopped;

        LoaderTask(Context context, boolean isLaunching) {
            mTaskContext = context;
            mIsLaunching = isLaunching;
        }

        public void run() {
            Process.setThreadPriority(mIsLaunching ? Process.THREAD_PRIORITY_DEFAULT
                    : Process.THREAD_PRIORITY_BACKGROUND);

            ArrayList<ItemInfo> loaded = null;
            try {
                loaded = loadItems(mTaskContext);
            } catch (SQLiteException e) {
                Log.e(TAG, "cannot read the workspace items", e);
            }
            final ArrayList<ItemInfo> items = loaded;
            mHandler.post(new Runnable() {
                public void run() {
                    if (mStopped) {
                        return;
                    }
                    if (items != null) {
                        bindItems(items);
                    } else {
                        mCallbacks.loaderFinished(false);
                    }
                }
            });
        }
    }

    /**
     * Binds the items, sorted by screen: one bindItems call per screen, with inclusive indices.
     * Runs on the main thread.
     */
    private void bindItems(ArrayList<ItemInfo> items) {
        final Callbacks callbacks = mCallbacks;
        callbacks.startBinding();

        // Example: screens 0, 0, 0, 1, 1 give bindItems(0, 2) and bindItems(3, 4).
        final int count = items.size();
        int start = 0;
        while (start < count) {
            final int screen = items.get(start).screen;
            int end = start;
            while (end + 1 < count && items.get(end + 1).screen == screen) {
                end++;
            }
            callbacks.bindItems(items, start, end);
            start = end + 1;
        }

        callbacks.finishBindingItems();
        callbacks.loaderFinished(true);
    }

    /**
     * Reads all stored items, sorted by screen, then by position.
     *
     * @param context The context to read them with.
     * @return The items.
     */
    private ArrayList<ItemInfo> loadItems(Context context) {
        final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        final Cursor c = context.getContentResolver().query(CarHomeProvider.CONTENT_URI, null,
                null, null, CarHomeProvider.COLUMN_SCREEN + ", " + CarHomeProvider.COLUMN_POSITION);
        try {
            final int idIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ID);
            final int titleIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_TITLE);
            final int intentIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_INTENT);
            final int itemTypeIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ITEM_TYPE);
            final int actionIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ACTION);
            final int screenIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_SCREEN);
            final int positionIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_POSITION);
            final int fixedIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_FIXED);
            final int iconPackageIndex =
                    c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ICON_PACKAGE);
            final int iconResourceIndex =
                    c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ICON_RESOURCE);
            final int iconIndex = c.getColumnIndexOrThrow(CarHomeProvider.COLUMN_ICON);

            while (c.moveToNext()) {
                final ItemInfo item;
                final int itemType = c.getInt(itemTypeIndex);
                if (itemType == 1000) { // action
                    final ActionInfo action = new ActionInfo(1000);
                    action.action = c.getString(actionIndex);
                    item = action;
                } else { // 1 application or uri shortcut, 2 created shortcut
                    final ShortcutInfo shortcut = new ShortcutInfo();
                    shortcut.itemType = itemType;
                    // Unresolvable intents are kept: a tap tells that the activity is gone.
                    shortcut.intent = parseIntent(c.getString(intentIndex));
                    shortcut.title = c.getString(titleIndex);

                    // Own icon: the stored bitmap, else the icon resource. Without one,
                    // ShortcutInfo.getIcon takes the activity's icon from the cache.
                    final byte[] blob = c.getBlob(iconIndex);
                    shortcut.mIcon = blob != null
                            ? BitmapFactory.decodeByteArray(blob, 0, blob.length)
                            : loadIconResource(context, c.getString(iconPackageIndex),
                                    c.getString(iconResourceIndex));
                    item = shortcut;
                }

                item.id = c.getLong(idIndex);
                item.fixed = c.getInt(fixedIndex) != 0;
                item.screen = c.getInt(screenIndex);
                item.cellPosition = c.getInt(positionIndex);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Creates the shortcut of an application intent, titled with the activity's label. Its
     * icon comes from the icon cache.
     *
     * @param manager The package manager to resolve the intent with.
     * @param intent The intent of the application.
     * @param context Unused.
     * @param c Unused: the caller has no stored item to take a title or icon from (null).
     * @param iconIndex Unused (-1).
     * @param titleIndex Unused (-1).
     * @return The shortcut, or null when the intent resolves to no activity.
     */
    public ShortcutInfo getShortcutInfo(PackageManager manager, Intent intent, Context context,
            Cursor c, int iconIndex, int titleIndex) {
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return null;
        }
        final ShortcutInfo info = new ShortcutInfo();
        info.intent = intent;
        info.title = resolveInfo.activityInfo.loadLabel(manager);
        return info;
    }

    /**
     * Adds the shortcut returned by a create-shortcut activity on the given cell and stores it.
     *
     * @param context The context to store it with.
     * @param data The result: EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME (else the label of the
     *             intent's activity) and EXTRA_SHORTCUT_ICON or EXTRA_SHORTCUT_ICON_RESOURCE.
     * @param cell The cell the shortcut is placed on.
     * @param notify Unused: the caller creates the view itself.
     * @return The stored shortcut.
     */
    public ShortcutInfo addShortcut(Context context, Intent data, CellLayout.CellInfo cell,
            boolean notify) {
        final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = 2;
        info.intent = intent;
        final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (name != null) {
            info.title = name;
        } else {
            final PackageManager manager = context.getPackageManager();
            final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
            info.title = resolveInfo != null ? resolveInfo.activityInfo.loadLabel(manager) : "";
        }

        final ContentValues values = new ContentValues();
        values.put(CarHomeProvider.COLUMN_ITEM_TYPE, info.itemType);
        values.put(CarHomeProvider.COLUMN_TITLE, info.title.toString());
        values.put(CarHomeProvider.COLUMN_INTENT, intent.toUri(0));
        final Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        final Intent.ShortcutIconResource iconResource =
                data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (bitmap != null) {
            info.mIcon = mIconCache.createIconBitmap(bitmap);
            values.put(CarHomeProvider.COLUMN_ICON, flattenBitmap(info.mIcon));
        } else if (iconResource != null) {
            info.mIcon = loadIconResource(context, iconResource.packageName,
                    iconResource.resourceName);
            values.put(CarHomeProvider.COLUMN_ICON_PACKAGE, iconResource.packageName);
            values.put(CarHomeProvider.COLUMN_ICON_RESOURCE, iconResource.resourceName);
        }

        placeAndStore(context, info, values, cell);
        return info;
    }

    /**
     * Adds a favorite shortcut (values as ConfigParser gives them, itemType 1) on the given cell
     * and stores it.
     *
     * @param context The context to store it with.
     * @param values The favorite's values.
     * @param cell The cell the shortcut is placed on.
     * @param notify Unused: the caller creates the view itself.
     * @return The stored shortcut.
     */
    public ShortcutInfo addShortcut(Context context, ContentValues values,
            CellLayout.CellInfo cell, boolean notify) {
        final ShortcutInfo info = new ShortcutInfo();
        info.intent = parseIntent(values.getAsString(CarHomeProvider.COLUMN_INTENT));
        info.title = values.getAsString(CarHomeProvider.COLUMN_TITLE);
        info.mIcon = loadIconResource(context,
                values.getAsString(CarHomeProvider.COLUMN_ICON_PACKAGE),
                values.getAsString(CarHomeProvider.COLUMN_ICON_RESOURCE));
        placeAndStore(context, info, values, cell);
        return info;
    }

    /**
     * Adds a favorite action (values as ConfigParser gives them) on the given cell and stores
     * it.
     *
     * @param context The context to store it with.
     * @param values The favorite's values.
     * @param cell The cell the action is placed on.
     * @param notify Unused: the caller creates the view itself.
     * @return The stored action.
     */
    public ActionInfo addAction(Context context, ContentValues values, CellLayout.CellInfo cell,
            boolean notify) {
        final ActionInfo info = new ActionInfo(1000);
        info.action = values.getAsString(CarHomeProvider.COLUMN_ACTION);
        placeAndStore(context, info, values, cell);
        return info;
    }

    /**
     * Puts a new item on the cell and stores its values (keyed by column name, itemType
     * included) with the cell.
     */
    private static void placeAndStore(Context context, ItemInfo info, ContentValues values,
            CellLayout.CellInfo cell) {
        info.fixed = Boolean.TRUE.equals(values.getAsBoolean(CarHomeProvider.COLUMN_FIXED));
        info.screen = cell.screen;
        info.cellPosition = cell.position;

        final ContentValues stored = new ContentValues(values);
        stored.put(CarHomeProvider.COLUMN_SCREEN, info.screen);
        stored.put(CarHomeProvider.COLUMN_POSITION, info.cellPosition);
        info.id = insertItem(context, stored);
    }

    /**
     * Puts the item on the given cell and stores it: a new item (id -1, a shortcut picked from
     * the applications) is inserted and gets its id, a stored one is moved.
     *
     * @param context The context to store it with.
     * @param item The item.
     * @param screen The screen of the cell.
     * @param position The position of the cell on its screen.
     */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, int screen,
            int position) {
        item.screen = screen;
        item.cellPosition = position;

        final ContentValues values = new ContentValues();
        values.put(CarHomeProvider.COLUMN_SCREEN, screen);
        values.put(CarHomeProvider.COLUMN_POSITION, position);
        if (item.id == -1) {
            final ShortcutInfo shortcut = (ShortcutInfo) item;
            values.put(CarHomeProvider.COLUMN_ITEM_TYPE, shortcut.itemType);
            values.put(CarHomeProvider.COLUMN_TITLE,
                    shortcut.title != null ? shortcut.title.toString() : null);
            values.put(CarHomeProvider.COLUMN_INTENT, shortcut.intent.toUri(0));
            // the icon comes from the cache and is not stored
            item.id = insertItem(context, values);
        } else {
            context.getContentResolver().update(
                    ContentUris.withAppendedId(CarHomeProvider.CONTENT_URI, item.id),
                    values, null, null);
        }
    }

    /**
     * Deletes the stored item. Its id becomes -1.
     *
     * @param context The context to delete it with.
     * @param item The item.
     */
    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(CarHomeProvider.CONTENT_URI, item.id), null, null);
        item.id = -1;
    }

    /**
     * Inserts a row.
     *
     * @return The id of the new row.
     */
    private static long insertItem(Context context, ContentValues values) {
        return ContentUris.parseId(
                context.getContentResolver().insert(CarHomeProvider.CONTENT_URI, values));
    }

    /**
     * Parses a stored intent; the app stores only what Intent.toUri gives.
     */
    private static Intent parseIntent(String uri) {
        try {
            return Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(uri, e);
        }
    }

    /**
     * @return The PNG bytes of the bitmap.
     */
    private static byte[] flattenBitmap(Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Loads an icon by its resource name, e.g. "com.android.carhome:drawable/ic_contacts".
     *
     * @param packageName The package holding the resource; null takes it from the name.
     * @return The icon bitmap, or null when there is no name or the resource is gone (the
     *         package of another app was removed or changed).
     */
    private Bitmap loadIconResource(Context context, String packageName, String resourceName) {
        if (resourceName == null) {
            return null;
        }
        if (packageName == null) {
            packageName = resourceName.substring(0, resourceName.indexOf(':'));
        }

        try {
            final Resources res = packageName.equals(context.getPackageName())
                    ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(packageName);
            final int id = res.getIdentifier(resourceName, null, null);
            return id != 0 ? mIconCache.createIconBitmap(res.getDrawable(id)) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Handles the package broadcasts: removed packages, updated or changed ones and new ones
     * are passed to the callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String packageName = intent.getData().getSchemeSpecificPart();
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal while replacing is followed by ACTION_PACKAGE_ADDED with EXTRA_REPLACING.
            if (!replacing) {
                mIconCache.removePackage(packageName);
                if (mCallbacks != null) {
                    final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
                    apps.add(new ApplicationInfo(new ComponentName(packageName, "")));
                    mCallbacks.bindAppsRemoved(apps, true);
                }
            }
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || (Intent.ACTION_PACKAGE_ADDED.equals(action) && replacing)) {
            // The icons may have changed: they are loaded anew.
            mIconCache.removePackage(packageName);
            if (mCallbacks != null) {
                mCallbacks.bindAppsUpdated(findActivitiesForPackage(context, packageName));
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (mCallbacks != null) {
                mCallbacks.bindAppsAdded(findActivitiesForPackage(context, packageName));
            }
        }
    }

    /**
     * Returns the activities of the package that can be launched from the home screen or in car
     * mode. An activity of both kinds is listed twice.
     */
    private static ArrayList<ApplicationInfo> findActivitiesForPackage(Context context,
            String packageName) {
        final PackageManager manager = context.getPackageManager();
        final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        final String[] categories = {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_CAR_MODE};
        for (String category : categories) {
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            intent.setPackage(packageName);
            for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
                apps.add(new ApplicationInfo(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name)));
            }
        }
        return apps;
    }
}
