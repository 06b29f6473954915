package com.android.carhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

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
        void onDragStart();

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
    private final Paint mPaint = new Paint();
    private final int mScrollZone;

    /**
     * Scratch for a view's offset or a point relative to a view, such as the one that
     * {@link #findDropTarget} sets for the target found.
     */
    private final int[] mCoordinates = new int[2];
    private final int[] mScrollViewLocation = new int[2];

    private DragScroller mDragScroller;
    private DragListener mListener;
    private View mScrollView;
    private DropTarget mMoveTarget;

    // the last touch seen outside a drag, where a long press starts one
    private float mLastTouchX;
    private float mLastTouchY;

    // the running drag; mDragInfo is null while none runs
    private CellLayout.CellInfo mDragInfo;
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
            // CarHome detaches the scroller when it is destroyed, maybe during a drag
            if (mDragScroller != null) {
                if (mScrollState == SCROLL_LEFT) {
                    mDragScroller.scrollLeft();
                } else {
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
     * @param target The move target, a view.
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
        mDropTargets.add(target);
    }

    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    /**
     * Starts dragging the view of a cell. The drag follows the touch gesture that is going on;
     * the finger is taken to be where the last touch event put it, or at the view's centre when
     * that lies outside the view (a long press of a key).
     *
     * @param cellInfo The cell; its view is hidden until the drag ends. Handed to the drop
     *                 targets.
     */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        final View view = cellInfo.cell;
        getOffset(view, mCoordinates);
        final int left = mCoordinates[0];
        final int top = mCoordinates[1];
        final int width = view.getWidth();
        final int height = view.getHeight();
        float x = mLastTouchX;
        float y = mLastTouchY;
        if (x < left || y < top || x >= left + width || y >= top + height) {
            x = left + width / 2f;
            y = top + height / 2f;
        }

        mDragInfo = cellInfo;
        mMotionX = x;
        mMotionY = y;
        mTouchOffsetX = x - left;
        mTouchOffsetY = y - top;
        mDragBitmap = createDragBitmap(view);

        view.setVisibility(View.INVISIBLE);
        mListener.onDragStart();
        mScrollView.invalidate();
    }

    /**
     * Sees every touch event of the DragLayout, before its children. Outside a drag, remembers
     * where the finger is. During a drag, moves the item with the finger, drops it on the
     * finger's release and puts it back on a cancel.
     *
     * @return true while a drag runs: then the event belongs to the drag.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragInfo == null) {
            mLastTouchX = ev.getX();
            mLastTouchY = ev.getY();
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                drop((int) ev.getX(), (int) ev.getY());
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
        mScrollView.invalidate();

        final DropTarget target = findDropTarget((int) x, (int) y);
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit();
            }
            if (target != null) {
                target.onDragEnter();
            }
            mLastDropTarget = target;
        }

        // Entering an edge zone schedules one scroll; leaving it, or moving to the other edge,
        // cancels the pending one.
        int state = SCROLL_NONE;
        if (x < mScrollZone) {
            state = SCROLL_LEFT;
        } else if (x >= mScrollView.getWidth() - mScrollZone) {
            state = SCROLL_RIGHT;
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
        final DropTarget target = findDropTarget(x, y);
        if (target != null && target.acceptDrop(mCoordinates[0], mCoordinates[1], mDragInfo)) {
            target.onDrop(mCoordinates[0], mCoordinates[1], mDragInfo);
        }
    }

    /**
     * Ends the drag: shows the item's view again wherever it is now.
     */
    private void endDrag() {
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollState = SCROLL_NONE;
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit();
            mLastDropTarget = null;
        }

        mDragInfo.cell.setVisibility(View.VISIBLE);
        mDragInfo = null;
        mDragBitmap.recycle();
        mDragBitmap = null;

        mListener.onDragEnd();
        mScrollView.invalidate();
    }

    /**
     * Draws the floating copy of the dragged item under the finger. Called by the DragLayout
     * after its children.
     */
    public void drawDragView(Canvas canvas) {
        if (mDragInfo != null) {
            canvas.drawBitmap(mDragBitmap, mMotionX - mTouchOffsetX, mMotionY - mTouchOffsetY,
                    mPaint);
        }
    }

    /**
     * Finds the drop target under a point. The targets other than the move target are asked
     * first, the last added first; the move target is asked last. {@link #mCoordinates} then
     * holds the point relative to the target found.
     *
     * @return The target, or null when there is none under the point.
     */
    private DropTarget findDropTarget(int x, int y) {
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            final DropTarget target = mDropTargets.get(i);
            if (target != mMoveTarget && contains(target, x, y)) {
                return target;
            }
        }
        return contains(mMoveTarget, x, y) ? mMoveTarget : null;
    }

    /**
     * @return true when the target's view contains the point; {@link #mCoordinates} then holds
     *         the point relative to it.
     */
    private boolean contains(DropTarget target, int x, int y) {
        final View view = (View) target;
        getOffset(view, mCoordinates);
        mCoordinates[0] = x - mCoordinates[0];
        mCoordinates[1] = y - mCoordinates[1];
        return mCoordinates[0] >= 0 && mCoordinates[1] >= 0
                && mCoordinates[0] < view.getWidth() && mCoordinates[1] < view.getHeight();
    }

    /**
     * Finds where a view's top left corner lies in the scroll view, taking the scrolling of the
     * views between them into account (the workspace scrolls its screens).
     *
     * @param out Receives the offset.
     */
    private void getOffset(View view, int[] out) {
        view.getLocationInWindow(out);
        mScrollView.getLocationInWindow(mScrollViewLocation);
        out[0] -= mScrollViewLocation[0];
        out[1] -= mScrollViewLocation[1];
    }

    /**
     * Draws the view into a bitmap for the floating copy.
     */
    private static Bitmap createDragBitmap(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
