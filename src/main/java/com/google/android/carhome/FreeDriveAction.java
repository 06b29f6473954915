/*
 * Supplies a home-screen button that opens Google Maps for driving without a destination. The
 * constructor caches resources, the inflater, a Handler and the package manager from the
 * activity's base context. createView builds the tinted button, and onAction posts a runnable to
 * that Handler. The runnable checks the installed Maps version at click time. It picks either the
 * navigation activity with a free-drive URI or the plain Maps main activity, and hands the intent
 * to the application's startActivitySafely.
 */
package com.google.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.carhome.ActionInfo;
import com.android.carhome.ActionManager;
import com.android.carhome.CarHomeApplication;
import com.android.carhome.R;

/**
 * Action item that launches Google Maps in Free Drive mode
 */
public class FreeDriveAction implements ActionManager.Action {

    private static final String TAG = "CarHome.FreeDriveAction";
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";
    private static final String MAPS_ACTIVITY_CLASS = "com.google.android.maps.MapsActivity";
    private static final String NAVIGATION_ACTIVITY_CLASS =
            "com.google.android.maps.driveabout.app.NavigationActivity";
    private static final String FREEDRIVE_DATA_URI = "google.navigation:fd=true";
    /**
     * Maps builds whose versionCode is at least this value get the navigation activity with
     * FREEDRIVE_DATA_URI; older builds get the main Maps activity. For example, 4655 takes the
     * first branch and 4654 the second.
     */
    private static final int VERSION_CODE_FREEDRIVE = 4655;
    private Resources mResources;
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;
    /**
     * Reads mPackageManager only when run, so it does not matter that the field is declared below;
     * the constructor has set it before onAction can post this.
     */
    private final Runnable mMapsLaunchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                PackageInfo pInfo = mPackageManager.getPackageInfo(MAPS_PACKAGE,
                        PackageManager.GET_META_DATA);
                if (pInfo != null) {
                    Intent intent = new Intent();
                    if (pInfo.versionCode >= VERSION_CODE_FREEDRIVE) {
                        intent.setAction(Intent.ACTION_VIEW)
                                .setComponent(
                                        new ComponentName(MAPS_PACKAGE, NAVIGATION_ACTIVITY_CLASS))
                                .setData(Uri.parse(FREEDRIVE_DATA_URI));
                    } else {
                        intent.setAction(Intent.ACTION_MAIN).setComponent(
                                new ComponentName(MAPS_PACKAGE, MAPS_ACTIVITY_CLASS));
                    }
                    mApp.startActivitySafely(intent);
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // A missing Maps package only logs a warning; nothing is launched.
                Log.w(TAG, "Google Maps not found");
            }
        }
    };
    private PackageManager mPackageManager;
    private Handler mHandler;

    public FreeDriveAction(CarHome carHome) {
        mCarHome = carHome;
        Context ctx = mCarHome.getBaseContext();
        mApp = (CarHomeApplication) mCarHome.getApplication();
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = ctx.getResources();
        // new Handler() binds to the looper of the thread running the constructor, so posted
        // launches run on that thread.
        mHandler = new Handler();
        mPackageManager = ctx.getPackageManager();
    }

    /**
     * @see com.android.carhome.ActionManager.Action#createView(android.view.ViewGroup,
     *      com.android.carhome.ActionInfo)
     */
    @Override
    public View createView(ViewGroup parent, ActionInfo actionInfo) {
        CharSequence label = mResources.getString(R.string.maps);
        Drawable icon = mResources.getDrawable(R.drawable.ic_maps);
        icon.setColorFilter(mApp.getTintingColorFilter());
        // Inflated with attachToRoot false, so the caller decides where the button goes; the tag
        // and the activity as click listener are set on it below.
        Button view = (Button) mInflater.inflate(R.layout.button, parent, false);
        view.setText(label);
        view.setTextColor(mApp.getTintingColor());
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        view.setTag(actionInfo);
        view.setOnClickListener(mCarHome);
        return view;
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        // The version check and launch are deferred to a later turn of the handler's message queue
        // rather than done inside the click callback.
        mHandler.post(mMapsLaunchRunnable);
    }

    /**
     * @see com.android.carhome.ActionManager.Action#unbind()
     */
    @Override
    public void unbind() {
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onResume()
     */
    @Override
    public void onResume() {
    }
}
