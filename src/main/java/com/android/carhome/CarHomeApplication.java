package com.android.carhome;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

/**
 * The application of Car Home. It holds what outlives a CarHome activity: the data model, the
 * icon cache, the tint colour and the wallpaper drawable.
 */
public class CarHomeApplication extends Application {
    /** Picks any application that a home screen lists. */
    public final Intent mAllAppsIntent =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /** Picks the applications made for car mode. */
    public final Intent mCarAppsIntent =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_MODE);

    private CarHomeModel mModel;
    private IconCache mIconCache;

    private int mTintingColor;
    private ColorFilter mTintingColorFilter;

    private Drawable mWallpaperDrawable;

    @Override
    public void onCreate() {
        super.onCreate();

        mIconCache = new IconCache(this);
        mModel = new CarHomeModel(mIconCache);

        // the stored tint, so views built before CarHome starts are tinted too
        setupTintingColorFilter(getSharedPreferences("CarHome", MODE_PRIVATE).getInt(
                "settings.tint_color", getResources().getColor(R.color.Automotive_Color_Text)));

        // The model learns about installed, updated and removed applications.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mModel, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mModel, filter);
        }
    }

    /**
     * Points the model's callbacks at the activity.
     *
     * @param launcher The CarHome activity, or null to clear it.
     * @return The model.
     */
    public CarHomeModel setLauncher(CarHome launcher) {
        mModel.initialize(launcher);
        return mModel;
    }

    /**
     * @return The icon cache.
     */
    public IconCache getIconCache() {
        return mIconCache;
    }

    /**
     * Builds the filter that tints buttons, icons and arrows. It multiplies each channel by
     * the colour, so white parts take the colour and black stays black.
     *
     * @param color The tint colour.
     */
    public void setupTintingColorFilter(int color) {
        mTintingColor = color;
        mTintingColorFilter = new LightingColorFilter(color, 0);
    }

    /**
     * @return The tint filter of the current tint colour.
     */
    public ColorFilter getTintingColorFilter() {
        return mTintingColorFilter;
    }

    /**
     * @return The current tint colour.
     */
    public int getTintingColor() {
        return mTintingColor;
    }

    /**
     * @return The wallpaper drawable last set, or null.
     */
    public Drawable getWallpaperDrawable() {
        return mWallpaperDrawable;
    }

    public void setWallpaperDrawable(Drawable drawable) {
        mWallpaperDrawable = drawable;
    }

    /**
     * Starts the activity in a new task. When there is none to start, or it may not be
     * started, a toast tells so.
     *
     * @param intent The intent to start.
     */
    public void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the workspace of the CarHome activity from the database, if there is one.
     */
    public void forceReloadWorkspace() {
        mModel.startLoader(this, false);
    }
}
