/*
 * Builds the tinted exit button for Car Home's action bar, and leaves car mode when the action
 * fires. The constructor takes the inflater, resources and application from the given CarHome.
 * createView uses them to inflate and style a button, and hands its clicks to CarHome. unbind and
 * onResume do nothing.
 */
package com.android.carhome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Action item that leaves the car mode and closes Car Home.
 */
public class ExitAction implements ActionManager.Action {
    private Resources mResources;
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;

    public ExitAction(CarHome carHome) {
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
        CharSequence label = mResources.getString(R.string.exit);
        Drawable icon = mResources.getDrawable(R.drawable.ic_exit_carhome);
        icon.setColorFilter(mApp.getTintingColorFilter());
        // With attachToRoot false, the button is returned without being added to parent, which
        // only supplies layout params.
        Button view = (Button) mInflater.inflate(R.layout.button, parent, false);
        view.setText(label);
        view.setTextColor(mApp.getTintingColor());
        // Passing null for left, right and bottom puts the icon alone above the label, at its
        // intrinsic size.
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        // The ActionInfo is kept as the tag because CarHome is the one click listener for each
        // action button shown here.
        view.setTag(actionInfo);
        view.setOnClickListener(mCarHome);
        return view;
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        // Leaves the car mode and finishes the activity.
        mCarHome.exitCarMode();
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
