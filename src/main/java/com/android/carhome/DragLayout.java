package com.android.carhome;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root view of CarHome. While the {@link DragController} drags an item, this layout takes
 * the touch events away from its children and hands them to the controller, and it draws the
 * floating copy of the dragged item above everything else.
 */
public class DragLayout extends FrameLayout {
    private DragController mDragController;

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param controller The controller that gets the touch events during a drag; null to detach.
     */
    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The controller also sees the events of gestures without a drag, so it knows where the
        // finger is when a long press starts one.
        if (mDragController != null && mDragController.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragController != null && mDragController.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragController != null) {
            mDragController.drawDragView(canvas);
        }
    }
}
