package com.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the icons of the activities that shortcuts start, drawn once into bitmaps of the
 * size R.dimen.icon_size and cached by the activity's component name. An intent that resolves
 * to no activity gets the default application icon.
 *
 * The methods are synchronized: the loader thread draws icons of stored shortcuts while the main
 * thread asks for the icons of the views.
 */
public class IconCache {
    private static final String TAG = "CarHome.IconCache";

    /** Used when the icon_size resource cannot be read: 48dp. */
    private static final int FALLBACK_ICON_SIZE_DP = 48;

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, Bitmap> mCache = new HashMap<ComponentName, Bitmap>();
    private final int mIconSize;
    private Bitmap mDefaultIcon;

    public IconCache(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        mPackageManager = mContext.getPackageManager();

        final Resources res = mContext.getResources();
        int size;
        try {
            size = res.getDimensionPixelSize(R.dimen.icon_size);
        } catch (Resources.NotFoundException e) {
            size = (int) (FALLBACK_ICON_SIZE_DP * res.getDisplayMetrics().density + 0.5f);
        }
        mIconSize = size > 0 ? size : FALLBACK_ICON_SIZE_DP;
    }

    /**
     * Returns the icon of the activity the intent resolves to, or the default icon when it
     * resolves to none.
     *
     * @param intent The intent of a shortcut. May be null.
     * @return A bitmap of the icon size, never null.
     */
    public synchronized Bitmap getIcon(Intent intent) {
        if (intent == null) {
            return getDefaultIcon();
        }

        ResolveInfo resolveInfo = null;
        try {
            resolveInfo = mPackageManager.resolveActivity(intent, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot resolve " + intent, e);
        }
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return getDefaultIcon();
        }

        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        final ComponentName component =
                new ComponentName(activityInfo.packageName, activityInfo.name);
        Bitmap icon = mCache.get(component);
        if (icon == null) {
            Drawable drawable = null;
            try {
                drawable = activityInfo.loadIcon(mPackageManager);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot load the icon of " + component, e);
            }
            icon = drawable != null ? createIconBitmap(drawable) : getDefaultIcon();
            mCache.put(component, icon);
        }
        return icon;
    }

    /**
     * Forgets the cached icon of the given activity, so the next request loads it again.
     *
     * @param component The activity whose icon changed.
     */
    public synchronized void remove(ComponentName component) {
        mCache.remove(component);
    }

    /**
     * Forgets the cached icons of all activities of the given package.
     *
     * @param packageName The package that was changed or removed.
     */
    public synchronized void removePackage(String packageName) {
        final Iterator<ComponentName> it = mCache.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    /**
     * @return The edge length of the icon bitmaps in pixels.
     */
    public int getIconSize() {
        return mIconSize;
    }

    /**
     * Returns the default application icon as an icon bitmap.
     */
    public synchronized Bitmap getDefaultIcon() {
        if (mDefaultIcon == null) {
            Drawable drawable = null;
            try {
                drawable = mPackageManager.getDefaultActivityIcon();
            } catch (RuntimeException e) {
                // falls back to the system resource below
            }
            if (drawable == null) {
                try {
                    drawable = Resources.getSystem().getDrawable(
                            android.R.drawable.sym_def_app_icon);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no default icon", e);
                }
            }
            mDefaultIcon = drawable != null ? createIconBitmap(drawable)
                    : Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        }
        return mDefaultIcon;
    }

    /**
     * Scales the given bitmap into an icon bitmap. A bitmap of the icon size is returned as it
     * is.
     */
    Bitmap createIconBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() == mIconSize && bitmap.getHeight() == mIconSize) {
            return bitmap;
        }
        return createIconBitmap(new FastBitmapDrawable(bitmap));
    }

    /**
     * Draws the drawable centred into a square bitmap of the icon size, keeping its aspect
     * ratio.
     */
    Bitmap createIconBitmap(Drawable drawable) {
        final int size = mIconSize;
        int width = size;
        int height = size;

        // Keep the aspect ratio. Example: an intrinsic size of 100x50 on a 48 pixel icon gives
        // 48x24, drawn 12 pixels from the top.
        final int sourceWidth = drawable.getIntrinsicWidth();
        final int sourceHeight = drawable.getIntrinsicHeight();
        if (sourceWidth > 0 && sourceHeight > 0) {
            if (sourceWidth > sourceHeight) {
                height = Math.max(1, (int) (size * (float) sourceHeight / sourceWidth));
            } else if (sourceHeight > sourceWidth) {
                width = Math.max(1, (int) (size * (float) sourceWidth / sourceHeight));
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // The drawable may be shared, so its bounds are put back afterwards.
        final Rect oldBounds = new Rect(drawable.getBounds());
        final int left = (size - width) / 2;
        final int top = (size - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        canvas.setBitmap(null);

        return bitmap;
    }
}
