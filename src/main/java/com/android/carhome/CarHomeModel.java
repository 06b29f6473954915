package com.android.carhome;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The data model of the workspace. It loads the stored items from the {@link CarHomeProvider}
 * on a worker thread and binds them to its {@link Callbacks} (the CarHome activity) on the main
 * thread. It also stores new, moved and deleted items, and as a receiver of the package
 * broadcasts it tells the callbacks about added, updated and removed applications.
 */
public class CarHomeModel extends BroadcastReceiver {
    static final String TAG = "CarHome.Model";

    /** The last screen index; the workspace has four screens. */
    static final int LAST_SCREEN = 3;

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

        /** The load ended; success is false when the items could not be read. */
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

    private final Object mLock = new Object();
    private final IconCache mIconCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The one worker of the loader. Its thread ends after a second without work, so an idle
     * model holds no thread.
     */
    private final ThreadPoolExecutor mWorker;

    private WeakReference<Callbacks> mCallbacks;
    private LoaderTask mLoaderTask;

    /**
     * Sorts the loaded items by screen, then by position.
     */
    private static final Comparator<ItemInfo> ITEM_ORDER = new Comparator<ItemInfo>() {
        public int compare(ItemInfo a, ItemInfo b) {
            if (a.screen != b.screen) {
                return a.screen < b.screen ? -1 : 1;
            }
            return a.cellPosition < b.cellPosition ? -1
                    : (a.cellPosition == b.cellPosition ? 0 : 1);
        }
    };

    /**
     * @param iconCache The icon cache of the application.
     */
    CarHomeModel(IconCache iconCache) {
        mIconCache = iconCache;
        mWorker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        final Thread thread = new Thread(r, "CarHomeLoader");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mWorker.allowCoreThreadTimeOut(true);
    }

    /**
     * Points the model at new callbacks. Null clears them.
     */
    void initialize(Callbacks callbacks) {
        synchronized (mLock) {
            mCallbacks = new WeakReference<Callbacks>(callbacks);
        }
    }

    /**
     * @return The current callbacks, or null when there are none.
     */
    Callbacks getCallbacks() {
        synchronized (mLock) {
            return mCallbacks != null ? mCallbacks.get() : null;
        }
    }

    /**
     * Starts loading the stored items on the worker thread; they are bound to the current
     * callbacks on the main thread. A running load is stopped first.
     *
     * @param context The context the items are read with.
     * @param isLaunching True when the activity starts: the load runs at normal priority.
     *                    False for a reload: it runs at background priority.
     */
    public void startLoader(Context context, boolean isLaunching) {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                mLoaderTask.stop();
            }
            final Callbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;
            if (callbacks == null) {
                // nobody to bind to
                mLoaderTask = null;
                return;
            }
            final Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            mLoaderTask = new LoaderTask(appContext, isLaunching, callbacks);
            mWorker.execute(mLoaderTask);
        }
    }

    /**
     * Stops a running load: nothing more of it is bound.
     */
    public void stopLoader() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                mLoaderTask.stop();
                mWorker.remove(mLoaderTask);
                mLoaderTask = null;
            }
        }
    }

    /**
     * Loads the items on the worker thread and posts their binding to the main thread.
     */
    private class LoaderTask implements Runnable {
        private final Context mTaskContext;
        private final boolean mIsLaunching;
        private final WeakReference<Callbacks> mTaskCallbacks;
        private volatile boolean mStopped;

        LoaderTask(Context context, boolean isLaunching, Callbacks callbacks) {
            mTaskContext = context;
            mIsLaunching = isLaunching;
            mTaskCallbacks = new WeakReference<Callbacks>(callbacks);
        }

        void stop() {
            mStopped = true;
        }

        public void run() {
            if (mStopped) {
                return;
            }

            Process.setThreadPriority(mIsLaunching ? Process.THREAD_PRIORITY_DEFAULT
                    : Process.THREAD_PRIORITY_BACKGROUND);

            final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
            final boolean success = loadItems(mTaskContext, items);
            if (mStopped) {
                return;
            }

            if (!success) {
                mHandler.post(new Runnable() {
                    public void run() {
                        final Callbacks callbacks = tryGetCallbacks();
                        if (callbacks != null) {
                            callbacks.loaderFinished(false);
                        }
                        finished();
                    }
                });
                return;
            }

            Collections.sort(items, ITEM_ORDER);

            mHandler.post(new Runnable() {
                public void run() {
                    bindItems(items);
                }
            });
        }

        /**
         * Binds the sorted items: one bindItems call per screen, with inclusive indices.
         * Runs on the main thread.
         */
        private void bindItems(ArrayList<ItemInfo> items) {
            Callbacks callbacks = tryGetCallbacks();
            if (callbacks == null) {
                return;
            }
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
                callbacks = tryGetCallbacks();
                if (callbacks == null) {
                    return;
                }
                callbacks.bindItems(items, start, end);
                start = end + 1;
            }

            callbacks = tryGetCallbacks();
            if (callbacks == null) {
                return;
            }
            callbacks.finishBindingItems();
            callbacks.loaderFinished(true);
            finished();
        }

        /**
         * Returns the callbacks this load binds to, or null when the load was stopped or the
         * model's callbacks changed since it started.
         */
        private Callbacks tryGetCallbacks() {
            synchronized (mLock) {
                if (mStopped) {
                    return null;
                }
                final Callbacks callbacks = mTaskCallbacks.get();
                final Callbacks current = mCallbacks != null ? mCallbacks.get() : null;
                return callbacks == current ? callbacks : null;
            }
        }

        /**
         * Forgets this task once it has bound everything.
         */
        private void finished() {
            synchronized (mLock) {
                if (mLoaderTask == this) {
                    mLoaderTask = null;
                }
            }
        }
    }

    /**
     * Reads all stored items.
     *
     * @param context The context to read them with.
     * @param items Receives the items.
     * @return False when the items could not be read.
     */
    private boolean loadItems(Context context, ArrayList<ItemInfo> items) {
        final ContentResolver resolver = context.getContentResolver();
        final PackageManager manager = context.getPackageManager();

        Cursor c = null;
        try {
            c = resolver.query(CarHomeProvider.CONTENT_URI, null, null, null, null);
            if (c == null) {
                Log.e(TAG, "no cursor for the workspace items");
                return false;
            }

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
                switch (itemType) {
                    case 1: // application or uri shortcut
                    case 2: // created shortcut
                        final String uri = c.getString(intentIndex);
                        final Intent intent;
                        try {
                            intent = Intent.parseUri(uri, 0);
                        } catch (URISyntaxException e) {
                            Log.w(TAG, "bad intent " + uri, e);
                            continue;
                        }
                        final ShortcutInfo shortcut = new ShortcutInfo();
                        shortcut.itemType = itemType;
                        shortcut.intent = intent;

                        // Unresolvable intents are kept: a tap tells that the activity is gone.
                        final String title = c.getString(titleIndex);
                        shortcut.title = !TextUtils.isEmpty(title) ? title
                                : getActivityLabel(manager, intent);

                        // Own icon: the stored bitmap, else the icon resource. Without one,
                        // ShortcutInfo.getIcon takes the activity's icon from the cache.
                        Bitmap icon = decodeIcon(c.getBlob(iconIndex));
                        if (icon == null) {
                            icon = loadIconResource(context, c.getString(iconPackageIndex),
                                    c.getString(iconResourceIndex));
                        }
                        shortcut.mIcon = icon;
                        item = shortcut;
                        break;
                    case 1000: // action
                        final ActionInfo action = new ActionInfo(1000);
                        action.action = c.getString(actionIndex);
                        item = action;
                        break;
                    default:
                        Log.w(TAG, "unknown item type " + itemType);
                        continue;
                }

                item.id = c.getLong(idIndex);
                item.fixed = c.getInt(fixedIndex) != 0;
                item.screen = c.getInt(screenIndex);
                item.cellPosition = c.getInt(positionIndex);
                items.add(item);
            }
            return true;
        } catch (RuntimeException e) {
            // SQLiteException, IllegalArgumentException (no such column or provider),
            // SecurityException
            Log.e(TAG, "cannot load the workspace items", e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Creates the shortcut of an application intent.
     *
     * @param manager The package manager to resolve the intent with.
     * @param intent The intent of the application.
     * @param context The context of the caller.
     * @param c A cursor on a stored item to take the title and icon from, or null.
     * @param iconIndex The column of the icon blob in c, or -1.
     * @param titleIndex The column of the title in c, or -1.
     * @return The shortcut, or null when the intent resolves to no activity.
     */
    public ShortcutInfo getShortcutInfo(PackageManager manager, Intent intent, Context context,
            Cursor c, int iconIndex, int titleIndex) {
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }

        final ShortcutInfo info = new ShortcutInfo();
        info.intent = intent;

        String title = null;
        if (c != null && titleIndex >= 0) {
            title = c.getString(titleIndex);
        }
        info.title = !TextUtils.isEmpty(title) ? title
                : resolveInfo.activityInfo.loadLabel(manager);

        // Without a stored icon, ShortcutInfo.getIcon takes it from the icon cache.
        if (c != null && iconIndex >= 0) {
            info.mIcon = decodeIcon(c.getBlob(iconIndex));
        }
        return info;
    }

    /**
     * Adds the shortcut returned by a create-shortcut activity on the given cell and stores it.
     *
     * @param context The context to store it with.
     * @param data The result: EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME and EXTRA_SHORTCUT_ICON
     *             or EXTRA_SHORTCUT_ICON_RESOURCE.
     * @param cell The cell the shortcut is placed on.
     * @param notify Unused: the caller creates the view itself.
     * @return The stored shortcut, or null when the result holds no intent.
     */
    public ShortcutInfo addShortcut(Context context, Intent data, CellLayout.CellInfo cell,
            boolean notify) {
        if (data == null) {
            return null;
        }
        final Parcelable intentExtra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (!(intentExtra instanceof Intent)) {
            Log.e(TAG, "shortcut result without intent: " + data);
            return null;
        }
        final Intent intent = (Intent) intentExtra;

        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = 2;
        info.intent = intent;
        final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        info.title = name != null ? name : getActivityLabel(context.getPackageManager(), intent);
        info.screen = cell.screen;
        info.cellPosition = cell.position;

        final ContentValues values = new ContentValues();
        final Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (bitmap instanceof Bitmap) {
            info.mIcon = mIconCache.createIconBitmap((Bitmap) bitmap);
            values.put(CarHomeProvider.COLUMN_ICON, flattenBitmap(info.mIcon));
        } else {
            final Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra instanceof Intent.ShortcutIconResource) {
                final Intent.ShortcutIconResource iconResource =
                        (Intent.ShortcutIconResource) extra;
                info.mIcon = loadIconResource(context, iconResource.packageName,
                        iconResource.resourceName);
                values.put(CarHomeProvider.COLUMN_ICON_PACKAGE, iconResource.packageName);
                values.put(CarHomeProvider.COLUMN_ICON_RESOURCE, iconResource.resourceName);
            }
        }

        values.put(CarHomeProvider.COLUMN_ITEM_TYPE, info.itemType);
        values.put(CarHomeProvider.COLUMN_TITLE, info.title.toString());
        values.put(CarHomeProvider.COLUMN_INTENT, intent.toUri(0));
        values.put(CarHomeProvider.COLUMN_FIXED, 0);
        values.put(CarHomeProvider.COLUMN_SCREEN, info.screen);
        values.put(CarHomeProvider.COLUMN_POSITION, info.cellPosition);
        info.id = insertItem(context, values);

        return info;
    }

    /**
     * Adds a favorite shortcut (values as ConfigParser gives them) on the given cell and
     * stores it.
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
        final Integer itemType = values.getAsInteger(CarHomeProvider.COLUMN_ITEM_TYPE);
        info.itemType = itemType != null ? itemType : 1;

        final String uri = values.getAsString(CarHomeProvider.COLUMN_INTENT);
        if (uri != null) {
            try {
                info.intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                Log.w(TAG, "bad intent " + uri, e);
            }
        }

        final String title = values.getAsString(CarHomeProvider.COLUMN_TITLE);
        info.title = !TextUtils.isEmpty(title) ? title
                : getActivityLabel(context.getPackageManager(), info.intent);

        final byte[] blob = values.getAsByteArray(CarHomeProvider.COLUMN_ICON);
        info.mIcon = decodeIcon(blob);
        if (info.mIcon == null) {
            info.mIcon = loadIconResource(context,
                    values.getAsString(CarHomeProvider.COLUMN_ICON_PACKAGE),
                    values.getAsString(CarHomeProvider.COLUMN_ICON_RESOURCE));
        }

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
     * Puts a favorite item on the cell and stores the favorite's values with the cell.
     */
    private static void placeAndStore(Context context, ItemInfo info, ContentValues values,
            CellLayout.CellInfo cell) {
        final Boolean fixed = values.getAsBoolean(CarHomeProvider.COLUMN_FIXED);
        info.fixed = fixed != null && fixed;
        info.screen = cell.screen;
        info.cellPosition = cell.position;

        // Only the table's columns are copied, and never an id.
        final ContentValues stored = new ContentValues();
        copyValue(values, stored, CarHomeProvider.COLUMN_TITLE);
        copyValue(values, stored, CarHomeProvider.COLUMN_INTENT);
        copyValue(values, stored, CarHomeProvider.COLUMN_ACTION);
        copyValue(values, stored, CarHomeProvider.COLUMN_ICON_PACKAGE);
        copyValue(values, stored, CarHomeProvider.COLUMN_ICON_RESOURCE);
        final byte[] blob = values.getAsByteArray(CarHomeProvider.COLUMN_ICON);
        if (blob != null) {
            stored.put(CarHomeProvider.COLUMN_ICON, blob);
        }
        stored.put(CarHomeProvider.COLUMN_ITEM_TYPE, info.itemType);
        stored.put(CarHomeProvider.COLUMN_FIXED, info.fixed ? 1 : 0);
        stored.put(CarHomeProvider.COLUMN_SCREEN, info.screen);
        stored.put(CarHomeProvider.COLUMN_POSITION, info.cellPosition);
        info.id = insertItem(context, stored);
    }

    private static void copyValue(ContentValues from, ContentValues to, String key) {
        final String value = from.getAsString(key);
        if (value != null) {
            to.put(key, value);
        }
    }

    /**
     * Puts the item on the given cell and stores it: a new item (id -1) is inserted and gets
     * its id, a stored one is moved.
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

        if (item.id == -1) {
            item.id = insertItem(context, toValues(item));
        } else {
            final ContentValues values = new ContentValues();
            values.put(CarHomeProvider.COLUMN_SCREEN, screen);
            values.put(CarHomeProvider.COLUMN_POSITION, position);
            try {
                context.getContentResolver().update(
                        ContentUris.withAppendedId(CarHomeProvider.CONTENT_URI, item.id),
                        values, null, null);
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot move item " + item.id, e);
            }
        }
    }

    /**
     * Deletes the stored item. Its id becomes -1.
     *
     * @param context The context to delete it with.
     * @param item The item.
     */
    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        if (item.id < 0) {
            return;
        }
        try {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(CarHomeProvider.CONTENT_URI, item.id), null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot delete item " + item.id, e);
        }
        item.id = -1;
    }

    /**
     * Returns the columns of an item.
     */
    private static ContentValues toValues(ItemInfo item) {
        final ContentValues values = new ContentValues();
        values.put(CarHomeProvider.COLUMN_ITEM_TYPE, item.itemType);
        values.put(CarHomeProvider.COLUMN_SCREEN, item.screen);
        values.put(CarHomeProvider.COLUMN_POSITION, item.cellPosition);
        values.put(CarHomeProvider.COLUMN_FIXED, item.fixed ? 1 : 0);

        if (item instanceof ShortcutInfo) {
            final ShortcutInfo shortcut = (ShortcutInfo) item;
            if (shortcut.title != null) {
                values.put(CarHomeProvider.COLUMN_TITLE, shortcut.title.toString());
            }
            if (shortcut.intent != null) {
                values.put(CarHomeProvider.COLUMN_INTENT, shortcut.intent.toUri(0));
            }
            // An application's icon comes from the cache and is not stored; a created
            // shortcut keeps its own.
            if (item.itemType == 2 && shortcut.mIcon != null) {
                values.put(CarHomeProvider.COLUMN_ICON, flattenBitmap(shortcut.mIcon));
            }
        } else if (item instanceof ActionInfo) {
            values.put(CarHomeProvider.COLUMN_ACTION, ((ActionInfo) item).action);
        }
        return values;
    }

    /**
     * Inserts a row.
     *
     * @return The id of the new row, or -1 when it could not be stored.
     */
    private static long insertItem(Context context, ContentValues values) {
        try {
            final Uri uri = context.getContentResolver().insert(CarHomeProvider.CONTENT_URI,
                    values);
            if (uri != null) {
                return ContentUris.parseId(uri);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot store " + values, e);
        }
        Log.e(TAG, "item not stored: " + values);
        return -1;
    }

    /**
     * @return The PNG bytes of the bitmap.
     */
    private static byte[] flattenBitmap(Bitmap bitmap) {
        final ByteArrayOutputStream out =
                new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * @return The bitmap of the PNG bytes, or null.
     */
    private static Bitmap decodeIcon(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException e) {
            Log.w(TAG, "bad icon data", e);
            return null;
        }
    }

    /**
     * Loads an icon by its resource name, e.g. "com.android.carhome:drawable/ic_contacts".
     *
     * @param packageName The package holding the resource; null takes it from the name.
     * @return The icon bitmap, or null when the resource is missing.
     */
    private Bitmap loadIconResource(Context context, String packageName, String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return null;
        }
        if (TextUtils.isEmpty(packageName)) {
            final int colon = resourceName.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            packageName = resourceName.substring(0, colon);
        }

        try {
            final Resources res = packageName.equals(context.getPackageName())
                    ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(packageName);
            final int id = res.getIdentifier(resourceName, null, null);
            if (id == 0) {
                Log.w(TAG, "no icon " + resourceName);
                return null;
            }
            final Drawable drawable = res.getDrawable(id);
            return drawable != null ? mIconCache.createIconBitmap(drawable) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package " + packageName + " for icon " + resourceName);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot load icon " + resourceName, e);
        }
        return null;
    }

    /**
     * @return The label of the activity the intent resolves to, else "".
     */
    private static CharSequence getActivityLabel(PackageManager manager, Intent intent) {
        if (intent != null) {
            try {
                final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    return resolveInfo.activityInfo.loadLabel(manager);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot resolve " + intent, e);
            }
        }
        return "";
    }

    /**
     * Handles the package broadcasts: removed packages, updated or changed ones and new ones
     * are passed to the callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        final String packageName = data != null ? data.getSchemeSpecificPart() : null;
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        final Callbacks callbacks = getCallbacks();

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal while replacing is followed by ACTION_PACKAGE_ADDED with EXTRA_REPLACING.
            if (!replacing) {
                mIconCache.removePackage(packageName);
                if (callbacks != null) {
                    final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
                    apps.add(new ApplicationInfo(new ComponentName(packageName, "")));
                    callbacks.bindAppsRemoved(apps, true);
                }
            }
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || (Intent.ACTION_PACKAGE_ADDED.equals(action) && replacing)) {
            // The icons may have changed: they are loaded anew.
            mIconCache.removePackage(packageName);
            if (callbacks != null) {
                callbacks.bindAppsUpdated(findActivitiesForPackage(context, packageName));
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (callbacks != null) {
                callbacks.bindAppsAdded(findActivitiesForPackage(context, packageName));
            }
        }
    }

    /**
     * Returns the activities of the package that can be launched from the home screen or in car
     * mode.
     */
    private static ArrayList<ApplicationInfo> findActivitiesForPackage(Context context,
            String packageName) {
        final PackageManager manager = context.getPackageManager();
        final LinkedHashSet<ComponentName> components = new LinkedHashSet<ComponentName>();
        final String[] categories = {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_CAR_MODE};
        for (String category : categories) {
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            intent.setPackage(packageName);
            final List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
            if (infos == null) {
                continue;
            }
            for (ResolveInfo info : infos) {
                final ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo != null) {
                    components.add(new ComponentName(activityInfo.packageName,
                            activityInfo.name));
                }
            }
        }

        final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ComponentName component : components) {
            apps.add(new ApplicationInfo(component));
        }
        return apps;
    }
}
