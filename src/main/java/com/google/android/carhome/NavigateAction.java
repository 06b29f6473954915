/*
 * Supplies a home-screen button that opens the Maps destination-entry activity. The constructor
 * caches resources, the inflater and the application from the activity's base context. createView
 * builds a tinted, labelled button whose clicks go to the activity, and onAction starts the fixed
 * component through the application's startActivitySafely.
 */
package com.google.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.carhome.ActionInfo;
import com.android.carhome.ActionManager;
import com.android.carhome.CarHomeApplication;
import com.android.carhome.R;

/**
 * Action item that displays "Navigate to" option
 */
public class NavigateAction implements ActionManager.Action {
    private static final String TAG = "CarHome.NavigateAction";
    /**
     * Package and class joined by a slash, the form that ComponentName.unflattenFromString parses
     * into a component.
     */
    private static final String DESTINATION_COMPONENT =
            "com.google.android.apps.maps/com.google.android.maps.driveabout.app.DestinationActivity";
    private Resources mResources;
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;

    public NavigateAction(CarHome carHome) {
        mCarHome = carHome;
        Context ctx = mCarHome.getBaseContext();
        mApp = (CarHomeApplication) mCarHome.getApplication();
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = ctx.getResources();
    }

    /**
     * @see com.android.carhome.ActionManager.Action#createView(android.view.ViewGroup,
     *      com.android.carhome.ActionInfo)
     */
    @Override
    public View createView(ViewGroup parent, ActionInfo actionInfo) {
        CharSequence label = mResources.getString(R.string.navigate);
        Drawable icon = mResources.getDrawable(R.drawable.ic_navigate);
        // The icon is tinted with the application's shared colour filter and the text with its
        // tinting colour, the same way the other actions style their buttons.
        icon.setColorFilter(mApp.getTintingColorFilter());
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
        // An explicit ACTION_MAIN intent aimed at one component, so no other app is chosen; what
        // happens if Maps is absent is left to startActivitySafely.
        Intent intent =
                new Intent(Intent.ACTION_MAIN).setComponent(ComponentName
                        .unflattenFromString(DESTINATION_COMPONENT));
        mApp.startActivitySafely(intent);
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
