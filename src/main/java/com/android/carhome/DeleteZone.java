package com.android.carhome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * The trash can that shows while an item is dragged. An item dropped on it is deleted: its view
 * leaves the workspace, its row leaves the database and an "add shortcut" placeholder takes its
 * cell. While an item hovers over it, the zone is selected, so its selector shows the hover
 * drawable.
 */
public class DeleteZone extends ImageView implements DropTarget, DragController.DragListener {
    /** Values of the direction attribute: the axis along which the zone unfolds when shown. */
    private static final int DIRECTION_VERTICAL = 0;
    private static final int DIRECTION_HORIZONTAL = 1;

    /** The duration of the unfolding, in milliseconds. */
    private static final int ANIMATION_DURATION = 200;

    private final int mDirection;
    private CarHome mCarHome;
    private DragController mDragController;

    public DeleteZone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeleteZone,
                defStyle, 0);
        mDirection = a.getInt(R.styleable.DeleteZone_direction, DIRECTION_HORIZONTAL);
        a.recycle();
    }

    /**
     * @param carHome The activity that puts placeholders into emptied cells; null to detach.
     */
    public void setCarHome(CarHome carHome) {
        mCarHome = carHome;
    }

    /**
     * @param dragController The controller whose drags this zone serves; null to detach.
     */
    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    public void onDragStart(View view, Object dragInfo) {
        setVisibility(VISIBLE);

        final Animation animation = mDirection == DIRECTION_VERTICAL
                ? new ScaleAnimation(1f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(0f, 1f, 1f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public void onDragEnd() {
        clearAnimation();
        setSelected(false);
        setVisibility(GONE);
    }

    public void onDragEnter(int x, int y, Object dragInfo) {
        setSelected(true);
    }

    public void onDragExit(Object dragInfo) {
        setSelected(false);
    }

    /**
     * Takes every movable item of the workspace; placeholders were never stored and fixed items
     * stay.
     */
    public boolean acceptDrop(int x, int y, Object dragInfo) {
        final ItemInfo item = getItem(dragInfo);
        return item != null && !item.fixed && !Workspace.isPlaceholder(item);
    }

    /**
     * Deletes the dropped item and fills its cell with a placeholder.
     */
    public void onDrop(int x, int y, Object dragInfo) {
        final ItemInfo item = getItem(dragInfo);
        if (item == null) {
            return;
        }

        final View view = ((CellLayout.CellInfo) dragInfo).cell;
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        CarHomeModel.deleteItemFromDatabase(getContext(), item);
        if (mCarHome != null) {
            mCarHome.addShortcutActionInScreen(item.screen, item.cellPosition, true);
        }
    }

    /**
     * @return The item of the dragged cell, or null when the drag info holds none.
     */
    private static ItemInfo getItem(Object dragInfo) {
        if (dragInfo instanceof CellLayout.CellInfo) {
            final View view = ((CellLayout.CellInfo) dragInfo).cell;
            if (view != null && view.getTag() instanceof ItemInfo) {
                return (ItemInfo) view.getTag();
            }
        }
        return null;
    }
}
