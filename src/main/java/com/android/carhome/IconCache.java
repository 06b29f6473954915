package com.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the icons of the activities that shortcuts start, drawn once into bitmaps of the
 * size R.dimen.icon_size and cached by the activity's component name. An intent that resolves
 * to no activity gets the default application icon.
 *
 * The cache is used on the main thread; the loader thread only draws bitmaps with
 * createIconBitmap, which touches no cached state.
 */
public class IconCache {
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, Bitmap> mCache = new HashMap<ComponentName, Bitmap>();
    private final int mIconSize;
    private Bitmap mDefaultIcon;

    public IconCache(Context context) {
        mPackageManager = context.getPackageManager();
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
    }

    /**
     * Returns the icon of the activity the intent resolves to, or the default icon when it
     * resolves to none.
     *
     * @param intent The intent of a shortcut.
     * @return A bitmap of the icon size, never null.
     */
    public Bitmap getIcon(Intent intent) {
        final ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            if (mDefaultIcon == null) {
                mDefaultIcon = createIconBitmap(mPackageManager.getDefaultActivityIcon());
            }
            return mDefaultIcon;
        }

        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        final ComponentName component =
                new ComponentName(activityInfo.packageName, activityInfo.name);
        Bitmap icon = mCache.get(component);
        if (icon == null) {
            icon = createIconBitmap(activityInfo.loadIcon(mPackageManager));
            mCache.put(component, icon);
        }
        return icon;
    }

    /**
     * Forgets the cached icon of the given activity, so the next request loads it again.
     *
     * @param component The activity whose icon changed.
     */
    public void remove(ComponentName component) {
        mCache.remove(component);
    }

    /**
     * Forgets the cached icons of all activities of the given package.
     *
     * @param packageName The package that was changed or removed.
     */
    public void removePackage(String packageName) {
        final Iterator<ComponentName> it = mCache.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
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
     * ratio. It sets the drawable's bounds to do so.
     */
    Bitmap createIconBitmap(Drawable drawable) {
        final int size = mIconSize;
        int width = size;
        int height = size;

        // Keep the aspect ratio. Example: an intrinsic size of 100x50 on a 48 pixel icon gives
        // 48x24, drawn 12 pixels from the top. A drawable without an intrinsic size (-1), such
        // as a colour, fills the square.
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
        final int left = (size - width) / 2;
        final int top = (size - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
