package com.android.carhome;

import android.content.ComponentName;

/**
 * An application activity that the package broadcasts report as added, changed or removed.
 */
public class ApplicationInfo {
    /** The activity, or for a removed package just its package name with an empty class. */
    public ComponentName componentName;

    public ApplicationInfo(ComponentName componentName) {
        this.componentName = componentName;
    }
}
