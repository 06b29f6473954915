package com.android.carhome;

/**
 * A view that an item dragged by the {@link DragController} can be dropped on.
 *
 * Drop targets are views: the controller finds the target under the finger from the views'
 * bounds. All coordinates passed in are relative to the target view's top left corner. The drag
 * info is the one given to {@link DragController#startDrag}, a {@link CellLayout.CellInfo} for
 * the items of the workspace.
 */
public interface DropTarget {
    /**
     * The dragged item came over this target.
     */
    void onDragEnter(int x, int y, Object dragInfo);

    /**
     * The dragged item left this target, or was released over it.
     */
    void onDragExit(Object dragInfo);

    /**
     * Asks whether the item may be dropped at the given point.
     *
     * @return true when {@link #onDrop} would take it.
     */
    boolean acceptDrop(int x, int y, Object dragInfo);

    /**
     * The item was released at the given point and {@link #acceptDrop} agreed.
     */
    void onDrop(int x, int y, Object dragInfo);
}
