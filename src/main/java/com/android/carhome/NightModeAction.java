package com.android.carhome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.carhome.widget.ToggleLevelButton;

import java.util.List;

/**
 * Action item that cycles the night mode through off, auto and on. The button is a
 * {@link ToggleLevelButton}: a tap toggles its level, and the {@link NightModeLevelManager}
 * listening to it passes the new level on to the UiModeManager.
 */
public class NightModeAction implements ActionManager.Action {
    /** The token CarHome registers this action under. */
    private static final String ACTION_TOKEN = "nightmode";
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;
    private NightModeLevelManager mLevelManager;

    public NightModeAction(CarHome carHome) {
        mCarHome = carHome;
        Context ctx = mCarHome.getBaseContext();
        mApp = (CarHomeApplication) mCarHome.getApplication();
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLevelManager = new NightModeLevelManager(mCarHome);
    }

    /**
     * Inflates the toggle button, whose entries and level-list icon come from the layout, and
     * sets its level from the current night mode.
     *
     * @see com.android.carhome.ActionManager.Action#createView(android.view.ViewGroup,
     *      com.android.carhome.ActionInfo)
     */
    @Override
    public View createView(ViewGroup parent, ActionInfo actionInfo) {
        ToggleLevelButton view = (ToggleLevelButton) mInflater.inflate(
                R.layout.button_ui_mode_night, parent, false);
        // The level-list icon on top; mutate gives this button its own level and filter, apart
        // from other buttons sharing the same resource drawable.
        view.getCompoundDrawables()[1].mutate().setColorFilter(mApp.getTintingColorFilter());
        view.setTextColor(mApp.getTintingColor());
        // The level is set before the listener, and setLevel reports fromUser false anyway, so
        // showing the current mode never writes it back.
        view.setLevel(mLevelManager.getLevel());
        view.setOnLevelChangeListener(mLevelManager);
        view.setTag(actionInfo);
        // Clicks go to the CarHome activity, which receives the ActionInfo through the view tag.
        view.setOnClickListener(mCarHome);
        return view;
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        // Nothing to do: ToggleLevelButton.performClick has already toggled the level before the
        // click reached CarHome, and the level manager has passed it on to the UiModeManager.
    }

    /**
     * @see com.android.carhome.ActionManager.Action#unbind()
     */
    @Override
    public void unbind() {
    }

    /**
     * The night mode may have been changed elsewhere while CarHome was paused, so the buttons
     * read it again.
     *
     * @see com.android.carhome.ActionManager.Action#onResume()
     */
    @Override
    public void onResume() {
        final List<View> buttons = mCarHome.getActionManager().getViews(ACTION_TOKEN);
        if (buttons != null) {
            final int level = mLevelManager.getLevel();
            for (View button : buttons) {
                ((ToggleLevelButton) button).setLevel(level);
            }
        }
    }
}
