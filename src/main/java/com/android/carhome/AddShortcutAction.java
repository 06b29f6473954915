package com.android.carhome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Action item that fills a free cell of the workspace. Tapping it opens the shortcut picker for
 * that cell.
 */
public class AddShortcutAction implements ActionManager.Action {
    private Resources mResources;
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;

    public AddShortcutAction(CarHome carHome) {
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
        CharSequence label = mResources.getString(R.string.label_add_shortcut);
        Drawable icon = mResources.getDrawable(R.drawable.ic_add_shortcut);
        icon.setColorFilter(mApp.getTintingColorFilter());
        Button view = (Button) mInflater.inflate(R.layout.button, parent, false);
        view.setText(label);
        view.setTextColor(mApp.getTintingColor());
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        view.setTag(actionInfo);
        // Clicks go to the CarHome activity, which receives the ActionInfo through the view tag.
        view.setOnClickListener(mCarHome);
        // CarHome places placeholders without going through createAction, which would set the
        // long click listener, so the placeholder sets it itself.
        view.setOnLongClickListener(mCarHome);
        return view;
    }

    /**
     * Opens the shortcut picker for the tapped cell, the same way a long press does.
     *
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        mCarHome.onLongClick(view);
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
