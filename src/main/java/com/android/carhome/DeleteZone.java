package com.android.carhome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeleteZone);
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
     * The zone hears of drags as the controller's listener and drop target, so it keeps no
     * reference to the controller.
     */
    public void setDragController(DragController dragController) {
    }

    public void onDragStart() {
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

    public void onDragEnter() {
        setSelected(true);
    }

    public void onDragExit() {
        setSelected(false);
    }

    /**
     * Takes every dragged item: fixed items and placeholders never start a drag.
     */
    public boolean acceptDrop(int x, int y, CellLayout.CellInfo dragInfo) {
        return true;
    }

    /**
     * Deletes the dropped item and fills its cell with a placeholder.
     */
    public void onDrop(int x, int y, CellLayout.CellInfo dragInfo) {
        final View view = dragInfo.cell;
        final ItemInfo item = (ItemInfo) view.getTag();
        // an app removed during the drag has taken the view off its screen already
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        CarHomeModel.deleteItemFromDatabase(getContext(), item);
        mCarHome.addShortcutActionInScreen(item.screen, item.cellPosition, true);
    }
}
