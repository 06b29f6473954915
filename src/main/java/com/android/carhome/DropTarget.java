package com.android.carhome;

/**
 * A view that an item dragged by the {@link DragController} can be dropped on.
 *
 * Drop targets are views: the controller finds the target under the finger from the views'
 * bounds. The coordinates passed in are relative to the target view's top left corner, and the
 * drag info is the cell given to {@link DragController#startDrag}.
 */
public interface DropTarget {
    /**
     * The dragged item came over this target.
     */
    void onDragEnter();

    /**
     * The dragged item left this target, or the drag ended over it.
     */
    void onDragExit();

    /**
     * Asks whether the item may be dropped at the given point.
     *
     * @return true when {@link #onDrop} would take it.
     */
    boolean acceptDrop(int x, int y, CellLayout.CellInfo dragInfo);

    /**
     * The item was released at the given point and {@link #acceptDrop} agreed.
     */
    void onDrop(int x, int y, CellLayout.CellInfo dragInfo);
}
