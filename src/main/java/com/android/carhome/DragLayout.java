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

    /**
     * @param controller The controller that gets the touch events; null to detach.
     */
    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The controller also sees the events of gestures without a drag, so it knows where the
        // finger is when a long press starts one.
        return mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mDragController.drawDragView(canvas);
    }
}
