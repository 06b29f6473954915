package com.android.carhome;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the actions of the workspace by their token, creates their views and passes clicks and
 * resumes on to them.
 */
public class ActionManager {
    /**
     * An action that a workspace item runs.
     */
    public interface Action {
        /** Creates the view of the item, tagged with actionInfo. */
        View createView(ViewGroup parent, ActionInfo actionInfo);

        /** Runs the action for a click on view. */
        void onAction(View view);

        /** Drops the references the action holds. */
        void unbind();

        /** Called when CarHome resumes. */
        void onResume();
    }

    private final HashMap<String, Action> mActions = new HashMap<String, Action>();
    private final HashMap<String, List<View>> mViews = new HashMap<String, List<View>>();

    /**
     * Registers the action under the token. A later action replaces the earlier one.
     */
    public void registerAction(String token, Action action) {
        mActions.put(token, action);
    }

    /**
     * Runs the action registered under the token.
     *
     * @return false when no action is registered under it.
     */
    public boolean handleAction(String token, View view) {
        final Action action = mActions.get(token);
        if (action == null) {
            return false;
        }
        action.onAction(view);
        return true;
    }

    public void handleResume() {
        for (Action action : mActions.values()) {
            action.onResume();
        }
    }

    /**
     * Creates the view of the item through its action.
     *
     * @return null when no action is registered under the item's token.
     */
    public View createView(ViewGroup parent, ActionInfo info) {
        final Action action = mActions.get(info.action);
        if (action == null) {
            return null;
        }
        final View view = action.createView(parent, info);
        List<View> views = mViews.get(info.action);
        if (views == null) {
            views = new ArrayList<View>();
            mViews.put(info.action, views);
        }
        views.add(view);
        return view;
    }

    /**
     * Returns the views of the action that are still on the workspace, in the order they were
     * created.
     */
    public List<View> getViews(String token) {
        final List<View> views = mViews.get(token);
        if (views != null) {
            // Views that a delete or a reload has taken off the workspace are forgotten.
            for (Iterator<View> it = views.iterator(); it.hasNext();) {
                if (it.next().getParent() == null) {
                    it.remove();
                }
            }
        }
        return views;
    }

    public void unregisterAllActions() {
        for (Action action : mActions.values()) {
            action.unbind();
        }
        mActions.clear();
        mViews.clear();
    }
}
