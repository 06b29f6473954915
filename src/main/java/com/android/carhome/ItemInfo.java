package com.android.carhome;

/**
 * An item on the workspace: a shortcut or an action, stored as one row of the
 * {@link CarHomeProvider} database.
 */
public class ItemInfo {
    /** The database id, or -1 while the item is not stored. */
    public long id = -1;

    /** 1 application or uri shortcut, 2 created shortcut, 1000 action. */
    public int itemType;

    /** The screen the item is on. */
    public int screen = -1;

    /** The cell position on its screen, counted row by row. */
    public int cellPosition = -1;

    /** A fixed item can be neither moved nor deleted. */
    public boolean fixed;

    /**
     * Drops the references this item holds to views and drawables.
     */
    public void unbind() {
    }
}
