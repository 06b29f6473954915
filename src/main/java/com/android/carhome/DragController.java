package com.android.carhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Drags the items of the workspace. A drag starts with {@link #startDrag} (on a long press) and
 * goes on with the touch events of the same gesture, which the {@link DragLayout} hands over
 * while the drag runs. The item's view is hidden and a floating copy of it, drawn by the
 * DragLayout, follows the finger. Holding the item near the left or right edge of the scroll
 * view moves the {@link DragScroller} one screen that way. Releasing it over a
 * {@link DropTarget} that accepts it drops it there; anywhere else the item stays where it was.
 *
 * All coordinates are those of the scroll view, which is also the view that delivers the touch
 * events (the DragLayout).
 */
public class DragController {
    /**
     * Moves the workspace by one screen when the drag reaches an edge.
     */
    public interface DragScroller {
        void scrollLeft();

        void scrollRight();
    }

    /**
     * Told when a drag starts and ends.
     */
    public interface DragListener {
        /**
         * @param view The view of the dragged item.
         * @param dragInfo The info given to {@link DragController#startDrag}.
         */
        void onDragStart(View view, Object dragInfo);

        void onDragEnd();
    }

    /** The width of the edge zones that scroll, in dp. */
    private static final int SCROLL_ZONE_DP = 20;

    /** How long the finger stays in an edge zone before the screen changes, in milliseconds. */
    private static final long SCROLL_DELAY = 400;

    /** The opacity of the floating copy of the dragged item. */
    private static final int DRAG_ALPHA = 0xb0;

    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_LEFT = 1;
    private static final int SCROLL_RIGHT = 2;

    private final Handler mHandler = new Handler();
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final int[] mCoordinates = new int[2];
    private final Paint mPaint = new Paint();
    private final int mScrollZone;

    private DragScroller mDragScroller;
    private DragListener mListener;
    private View mScrollView;
    private DropTarget mMoveTarget;

    // the last touch seen outside a drag, where a long press starts one
    private boolean mTouchSeen;
    private float mLastTouchX;
    private float mLastTouchY;

    // the running drag
    private boolean mDragging;
    private View mDragView;
    private Object mDragInfo;
    private Bitmap mDragBitmap;
    private float mMotionX;
    private float mMotionY;
    private float mTouchOffsetX;
    private float mTouchOffsetY;
    private DropTarget mLastDropTarget;
    private int mScrollState = SCROLL_NONE;

    /**
     * Moves the workspace one screen towards the edge zone the finger is in. It runs once for
     * each entry into a zone.
     */
    private final Runnable mScrollRunnable = new Runnable() {
        public void run() {
            if (mDragging && mDragScroller != null) {
                if (mScrollState == SCROLL_LEFT) {
                    mDragScroller.scrollLeft();
                } else if (mScrollState == SCROLL_RIGHT) {
                    mDragScroller.scrollRight();
                }
            }
        }
    };

    public DragController(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        mScrollZone = (int) (SCROLL_ZONE_DP * density + 0.5f);
        mPaint.setAlpha(DRAG_ALPHA);
    }

    /**
     * @param scroller The scroller moved at the edges; null to detach.
     */
    public void setDragScoller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    /**
     * @param listener The one listener told about the start and end of drags; null to detach.
     */
    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /**
     * @param view The view whose edges scroll and in whose coordinates the touch events come;
     *             null to detach.
     */
    public void setScrollView(View view) {
        mScrollView = view;
    }

    /**
     * Sets the target that the items are moved on. The other drop targets lie above it, so a
     * point inside one of them goes to that one, and only the rest goes to the move target.
     *
     * @param target The move target, a view; null for none.
     */
    public void setMoveTarget(DropTarget target) {
        mMoveTarget = target;
    }

    /**
     * Adds a drop target. Targets added later are asked first where targets overlap.
     *
     * @param target The target, a view.
     */
    public void addDropTarget(DropTarget target) {
        if (target != null && !mDropTargets.contains(target)) {
            mDropTargets.add(target);
        }
    }

    /**
     * Removes a drop target; a removed move target is no longer the move target either.
     */
    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
        if (mMoveTarget == target) {
            mMoveTarget = null;
        }
    }

    /**
     * Starts dragging a view. The drag follows the touch gesture that is going on; the finger is
     * taken to be where the last touch event put it, or at the view's centre when that lies
     * outside the view.
     *
     * @param view The view of the item; hidden until the drag ends.
     * @param dragInfo Handed to the drop targets and the listener.
     */
    public void startDrag(View view, Object dragInfo) {
        if (mDragging || view == null || mScrollView == null
                || !getOffset(view, mCoordinates)) {
            return;
        }

        final int left = mCoordinates[0];
        final int top = mCoordinates[1];
        final int width = view.getWidth();
        final int height = view.getHeight();
        float x = mLastTouchX;
        float y = mLastTouchY;
        if (!mTouchSeen || x < left || y < top || x >= left + width || y >= top + height) {
            x = left + width / 2f;
            y = top + height / 2f;
        }

        mDragging = true;
        mDragView = view;
        mDragInfo = dragInfo;
        mMotionX = x;
        mMotionY = y;
        mTouchOffsetX = x - left;
        mTouchOffsetY = y - top;
        mLastDropTarget = null;
        mScrollState = SCROLL_NONE;
        mDragBitmap = createDragBitmap(view);

        view.setVisibility(View.INVISIBLE);
        if (mListener != null) {
            mListener.onDragStart(view, dragInfo);
        }
        mScrollView.invalidate();
    }

    /**
     * Sees every touch event before the children of the DragLayout.
     *
     * @return true while a drag runs: then the event belongs to the drag.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev);
    }

    /**
     * Gets the touch events that the DragLayout intercepted or its children left.
     *
     * @return true while a drag runs.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev);
    }

    /**
     * Outside a drag, remembers where the finger is. During a drag, moves the item with the
     * finger, drops it on the finger's release and puts it back on a cancel.
     */
    private boolean handleTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (!mDragging) {
            mTouchSeen = true;
            mLastTouchX = ev.getX();
            mLastTouchY = ev.getY();
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveTo(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                mMotionX = ev.getX();
                mMotionY = ev.getY();
                drop((int) mMotionX, (int) mMotionY);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * Moves the floating copy, tells the drop targets that the item came or left, and starts or
     * stops the scrolling at the edges.
     */
    private void moveTo(float x, float y) {
        mMotionX = x;
        mMotionY = y;
        if (mScrollView == null) {
            return;
        }
        mScrollView.invalidate();

        final DropTarget target = findDropTarget((int) x, (int) y, mCoordinates);
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragInfo);
            }
            if (target != null) {
                target.onDragEnter(mCoordinates[0], mCoordinates[1], mDragInfo);
            }
            mLastDropTarget = target;
        }

        // Entering an edge zone schedules one scroll; leaving it, or moving to the other edge,
        // cancels the pending one.
        final int width = mScrollView.getWidth();
        int state = SCROLL_NONE;
        if (width > 2 * mScrollZone) {
            if (x < mScrollZone) {
                state = SCROLL_LEFT;
            } else if (x >= width - mScrollZone) {
                state = SCROLL_RIGHT;
            }
        }
        if (state != mScrollState) {
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollState = state;
            if (state != SCROLL_NONE) {
                mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
            }
        }
    }

    /**
     * Drops the item on the target under the point, if that target accepts it.
     */
    private void drop(int x, int y) {
        final DropTarget target = findDropTarget(x, y, mCoordinates);
        final int targetX = mCoordinates[0];
        final int targetY = mCoordinates[1];
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragInfo);
            mLastDropTarget = null;
        }
        if (target != null && target.acceptDrop(targetX, targetY, mDragInfo)) {
            target.onDrop(targetX, targetY, mDragInfo);
        }
    }

    /**
     * Ends the drag: shows the item's view again wherever it is now.
     */
    private void endDrag() {
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollState = SCROLL_NONE;
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragInfo);
            mLastDropTarget = null;
        }

        mDragging = false;
        if (mDragView != null) {
            mDragView.setVisibility(View.VISIBLE);
            mDragView = null;
        }
        mDragInfo = null;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }

        if (mListener != null) {
            mListener.onDragEnd();
        }
        if (mScrollView != null) {
            mScrollView.invalidate();
        }
    }

    /**
     * Draws the floating copy of the dragged item under the finger. Called by the DragLayout
     * after its children.
     */
    public void drawDragView(Canvas canvas) {
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mMotionX - mTouchOffsetX, mMotionY - mTouchOffsetY,
                    mPaint);
        }
    }

    /**
     * Finds the shown drop target under a point. The targets other than the move target are
     * asked first, the last added first; the move target is asked last.
     *
     * @param local Receives the point relative to the target found.
     * @return The target, or null when there is none under the point.
     */
    private DropTarget findDropTarget(int x, int y, int[] local) {
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            final DropTarget target = mDropTargets.get(i);
            if (target != mMoveTarget && contains(target, x, y, local)) {
                return target;
            }
        }
        if (mMoveTarget != null && contains(mMoveTarget, x, y, local)) {
            return mMoveTarget;
        }
        return null;
    }

    /**
     * @return true when the target is a shown view that contains the point; local then holds
     *         the point relative to it.
     */
    private boolean contains(DropTarget target, int x, int y, int[] local) {
        if (!(target instanceof View)) {
            return false;
        }
        final View view = (View) target;
        if (!view.isShown() || !getOffset(view, local)) {
            return false;
        }
        final int localX = x - local[0];
        final int localY = y - local[1];
        if (localX < 0 || localY < 0 || localX >= view.getWidth() || localY >= view.getHeight()) {
            return false;
        }
        local[0] = localX;
        local[1] = localY;
        return true;
    }

    /**
     * Finds where a view's top left corner lies in the scroll view, taking the scrolling of the
     * views between them into account (the workspace scrolls its screens).
     *
     * @param out Receives the offset.
     * @return false when the view is not inside the scroll view.
     */
    private boolean getOffset(View view, int[] out) {
        if (mScrollView == null) {
            return false;
        }
        int x = 0;
        int y = 0;
        View current = view;
        while (current != mScrollView) {
            x += current.getLeft();
            y += current.getTop();
            final ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
            x -= current.getScrollX();
            y -= current.getScrollY();
        }
        out[0] = x;
        out[1] = y;
        return true;
    }

    /**
     * Draws the view into a bitmap for the floating copy.
     *
     * @return The bitmap, or null when the view has no size yet.
     */
    private static Bitmap createDragBitmap(View view) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
