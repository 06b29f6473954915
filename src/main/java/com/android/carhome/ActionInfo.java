package com.android.carhome;

/**
 * An item that runs an action registered with the {@link ActionManager}.
 */
public class ActionInfo extends ItemInfo {
    /** The token the action is registered under, e.g. "exit". */
    public String action;

    public ActionInfo(int itemType) {
        this.itemType = itemType;
    }
}
