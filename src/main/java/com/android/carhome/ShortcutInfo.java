package com.android.carhome;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * A shortcut on the workspace: an intent with a title and an icon.
 */
public class ShortcutInfo extends ItemInfo {
    /** The label shown under the icon. */
    public CharSequence title;

    /** The intent started by a tap. */
    public Intent intent;

    /** The shortcut's own icon, or null to take the activity's icon from the cache. */
    Bitmap mIcon;

    public ShortcutInfo() {
        itemType = 1;
    }

    /**
     * Returns the shortcut's own icon, else the icon of the activity its intent starts.
     */
    public Bitmap getIcon(IconCache iconCache) {
        return mIcon != null ? mIcon : iconCache.getIcon(intent);
    }

    /**
     * Points the intent at the given activity, launched as from a home screen.
     */
    public final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }
}
