/*
 * Connects a three-position toggle button to the system night mode held by UiModeManager. When the
 * user moves the button, onLevelChanged turns its level into a night mode, applies it, then passes
 * the level to each registered listener. getLevel does the reverse, reading the current night mode
 * as a level. Callers add listeners to, remove them from, or empty a plain list.
 */
package com.android.carhome;

import android.app.UiModeManager;
import android.content.Context;

import com.android.carhome.widget.ToggleLevelButton;

import java.util.ArrayList;
import java.util.List;

public class NightModeLevelManager implements ToggleLevelButton.OnLevelChangeListener {
    private static final String TAG = NightModeLevelManager.class.getSimpleName();

    /**
     * Button levels: 0 is off, 1 automatic, 2 always on; the switches below pair each with the
     * matching UiModeManager constant.
     */
    private static final int LEVEL_MODE_NIGHT_NO = 0;
    private static final int LEVEL_MODE_NIGHT_AUTO = 1;
    private static final int LEVEL_MODE_NIGHT_YES = 2;

    private final Context mContext;
    private final UiModeManager mUiModeManager;
    /**
     * Duplicates are allowed, so a listener added twice is called twice for each change.
     */
    private final List<OnNightModeChangeListener> mListeners;

    protected interface OnNightModeChangeListener {
        public void onNightModeChange(int level);
    }

    public NightModeLevelManager(Context context) {
        mContext = context;
        mUiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        mListeners = new ArrayList<OnNightModeChangeListener>();
    }

    @Override
    public void onLevelChanged(ToggleLevelButton buttonView, int level, boolean fromUser) {
        // Levels set other than by the user, or set when there is no UI mode service, change
        // nothing and notify no one.
        if (mUiModeManager != null && fromUser) {
            switch (level) {
                case LEVEL_MODE_NIGHT_AUTO:
                    mUiModeManager.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
                    break;
                case LEVEL_MODE_NIGHT_YES:
                    mUiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
                    break;
                // Any level other than 1 or 2, such as 3 or -1, turns night mode off, yet
                // listeners still receive that raw value.
                default:
                    mUiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
                    break;
            }
            for (OnNightModeChangeListener listener : mListeners)
                listener.onNightModeChange(level);
        }
    }

    public int getLevel() {
        int currentUiMode = mUiModeManager.getNightMode();
        int level;
        switch (currentUiMode) {
            case UiModeManager.MODE_NIGHT_AUTO:
                level = LEVEL_MODE_NIGHT_AUTO;
                break;
            case UiModeManager.MODE_NIGHT_YES:
                level = LEVEL_MODE_NIGHT_YES;
                break;
            // A night mode other than auto or yes reads as level 0.
            default:
                level = LEVEL_MODE_NIGHT_NO;
                break;
        }
        return level;
    }

    public void setOnNightModeChangeListener(OnNightModeChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes only the first occurrence of a duplicated listener.
     */
    public void removeOnNightModeChangeListener(OnNightModeChangeListener listener) {
        mListeners.remove(listener);
    }

    public void clear() {
        mListeners.clear();
    }
}
