package com.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The screens of CarHome side by side, each one a {@link CellLayout} as wide as the workspace,
 * with one screen shown at a time.
 *
 * The screen changes with the previous/next buttons, a horizontal swipe or fling, and a drag
 * held at the left or right edge. The new screen is current at once; only the pixels follow
 * with a short animation. Every change is reported to {@link CarHome#setScreen(int)} and the
 * {@link OnScreenChangeListener}s, and sets the levels of the indicator arrows.
 *
 * The workspace is also the drop target of moved items: an item dropped on a cell of the current
 * screen swaps places with the item in that cell.
 */
public class Workspace extends ViewGroup implements DropTarget, DragController.DragScroller {
    /** The touch states reported to the {@link OnTouchListener}s. */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /** The duration of the scroll to a screen, in milliseconds. */
    private static final int SNAP_DURATION = 300;

    /** A fling faster than this, in dp per second, moves one screen. */
    private static final int SNAP_VELOCITY_DP = 500;

    /** A swipe longer than this part of the width moves one screen. */
    private static final float SNAP_DISTANCE = 0.25f;

    /** Cell view ids: screen * CELL_IDS_PER_SCREEN + position + 1. */
    private static final int CELL_IDS_PER_SCREEN = 1000;

    /** The action of the "add shortcut" placeholder items, which are never stored. */
    private static final String ACTION_ADD_SHORTCUT = "add_shortcut";

    /**
     * Told when the current screen changes.
     */
    public interface OnScreenChangeListener {
        void onScreenChanged(int newScreen);
    }

    /**
     * Told about every touch event the workspace gets.
     */
    public interface OnTouchListener {
        /**
         * @param event The event.
         * @param touchState 0 at rest or 1 while the gesture scrolls the screens, after the
         *                   event was handled.
         */
        void onTouchEvent(MotionEvent event, int touchState);
    }

    private final int mDefaultScreen;
    private int mCurrentScreen;
    private final Scroller mScroller;
    private final ArrayList<OnScreenChangeListener> mScreenChangeListeners =
            new ArrayList<OnScreenChangeListener>();
    private final ArrayList<OnTouchListener> mTouchListeners = new ArrayList<OnTouchListener>();

    private Drawable mLeftIndicator;
    private Drawable mRightIndicator;

    // touch handling
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private final int mSnapVelocity;
    private int mTouchState = TOUCH_STATE_REST;
    private boolean mAllowLongPress = true;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    private VelocityTracker mVelocityTracker;

    private CarHome mCarHome;
    private DragController mDragController;

    /**
     * Moves the pixels one animation frame along the running scroll. It runs from the animation
     * frames rather than from drawing, so the scroll ends even where nothing is drawn.
     */
    private final Runnable mScrollAnimation = new Runnable() {
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postOnAnimation(this);
            }
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace);
        mDefaultScreen = a.getInt(R.styleable.Workspace_defaultScreen, 0);
        a.recycle();

        mCurrentScreen = mDefaultScreen;
        CarHome.setScreen(mCurrentScreen);

        mScroller = new Scroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mSnapVelocity = (int) (SNAP_VELOCITY_DP
                * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setCarHome(CarHome carHome) {
        mCarHome = carHome;
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    public void addOnScreenChangeListener(OnScreenChangeListener listener) {
        mScreenChangeListeners.add(listener);
    }

    public void removeOnScreenChangeListener(OnScreenChangeListener listener) {
        mScreenChangeListeners.remove(listener);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void removeOnTouchListener(OnTouchListener listener) {
        mTouchListeners.remove(listener);
    }

    /**
     * Sets the arrows that tell whether a screen lies to the left or to the right: level 1 when
     * one does, else 0.
     */
    public void setIndicators(Drawable left, Drawable right) {
        mLeftIndicator = left;
        mRightIndicator = right;
        updateIndicators();
    }

    private void updateIndicators() {
        mLeftIndicator.setLevel(mCurrentScreen > 0 ? 1 : 0);
        mRightIndicator.setLevel(mCurrentScreen < getChildCount() - 1 ? 1 : 0);
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Shows the given screen at once, without animation.
     */
    public void setCurrentScreen(int screen) {
        snapToScreen(screen, false);
    }

    /**
     * Moves one screen to the left; nothing on the first screen.
     */
    public void scrollLeft() {
        if (mCurrentScreen > 0) {
            snapToScreen(mCurrentScreen - 1, true);
        }
    }

    /**
     * Moves one screen to the right; nothing on the last screen.
     */
    public void scrollRight() {
        if (mCurrentScreen < getChildCount() - 1) {
            snapToScreen(mCurrentScreen + 1, true);
        }
    }

    /**
     * Goes back to the screen given by the defaultScreen attribute.
     *
     * @param animate Whether the pixels scroll there or jump.
     */
    public void moveToDefaultScreen(boolean animate) {
        snapToScreen(mDefaultScreen, animate);
    }

    public boolean isDefaultScreenShowing() {
        return mCurrentScreen == mDefaultScreen;
    }

    /**
     * Makes a screen the current one and reports it. The pixels scroll there with the scroller
     * when animated, else jump there.
     *
     * @param screen The screen; clamped to the screens there are, as a swipe on the first or
     *               last screen asks for one beyond.
     */
    private void snapToScreen(int screen, boolean animate) {
        final int whichScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        final boolean changed = whichScreen != mCurrentScreen;
        mCurrentScreen = whichScreen;
        CarHome.setScreen(whichScreen);
        updateIndicators();

        final int newX = whichScreen * getWidth();
        mScroller.forceFinished(true);
        if (animate) {
            mScroller.startScroll(getScrollX(), 0, newX - getScrollX(), 0, SNAP_DURATION);
            removeCallbacks(mScrollAnimation);
            postOnAnimation(mScrollAnimation);
        } else {
            scrollTo(newX, 0);
        }

        if (changed) {
            for (OnScreenChangeListener listener : mScreenChangeListeners) {
                listener.onScreenChanged(whichScreen);
            }
        }
    }

    /**
     * Jumps to the end of a running scroll animation.
     */
    private void finishScrolling() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            scrollTo(mScroller.getFinalX(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // every screen is exactly as large as the workspace
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }

        // keep the current screen in view when the size changed, unless the pixels are moving
        if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final boolean handled = super.dispatchTouchEvent(ev);
        for (OnTouchListener listener : mTouchListeners) {
            listener.onTouchEvent(ev, mTouchState);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The children get the gesture until it turns into a horizontal swipe; from then on it
        // scrolls the screens and the children get a cancel.
        return handleTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouchEvent(ev);
        // a gesture on empty space is kept, so it can become a swipe
        return true;
    }

    /**
     * Follows a gesture: a touch down stops any scroll animation and allows long presses; a
     * horizontal move past the touch slop starts scrolling, which forbids long presses; the
     * finger's release moves one screen when the swipe was long or fast enough, else the pixels
     * return to the current screen.
     *
     * @return true while scrolling.
     */
    private boolean handleTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The screen change is done already; the touch lands on what it shows.
                finishScrolling();
                mDownX = x;
                mDownY = y;
                mLastMotionX = x;
                mTouchState = TOUCH_STATE_REST;
                mAllowLongPress = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_REST) {
                    final float dx = Math.abs(x - mDownX);
                    final float dy = Math.abs(y - mDownY);
                    if (dx > mTouchSlop && dx > dy) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                        mAllowLongPress = false;
                    }
                }
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final int maxX = (getChildCount() - 1) * getWidth();
                    final int newX = (int) (getScrollX() + mLastMotionX - x);
                    scrollTo(Math.max(0, Math.min(newX, maxX)), 0);
                    mLastMotionX = x;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final float velocity = mVelocityTracker.getXVelocity();
                    final float dx = x - mDownX;
                    final float distance = SNAP_DISTANCE * getWidth();
                    int whichScreen = mCurrentScreen;
                    if (dx < 0 && (-dx > distance || velocity < -mSnapVelocity)) {
                        whichScreen++;
                    } else if (dx > 0 && (dx > distance || velocity > mSnapVelocity)) {
                        whichScreen--;
                    }
                    snapToScreen(whichScreen, true);
                    mAllowLongPress = true;
                }
                endGesture();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    snapToScreen(mCurrentScreen, true);
                    mAllowLongPress = true;
                }
                endGesture();
                break;
        }

        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    private void endGesture() {
        mTouchState = TOUCH_STATE_REST;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * @return Whether a long press may start now: true at rest and after each touch down, false
     *         once a gesture scrolls the screens or after {@link #setAllowLongPress(boolean)}
     *         with false.
     */
    public boolean allowLongPress() {
        return mAllowLongPress;
    }

    public void setAllowLongPress(boolean allowLongPress) {
        mAllowLongPress = allowLongPress;
    }

    /**
     * Puts a view into a cell. A view already in that cell is removed first.
     *
     * @param child The view; its tag, an {@link ItemInfo}, gets the screen and position, and
     *              the {@link CellLayout} places it by that position.
     * @param screen The screen.
     * @param position The cell position on that screen.
     * @param insert true to add the view at child index min(position, child count), false to add
     *               it after the other children.
     */
    public void addInScreen(View child, int screen, int position, boolean insert) {
        final CellLayout group = (CellLayout) getChildAt(screen);
        final View old = group.getChildAtPosition(position);
        if (old != null) {
            group.removeView(old);
        }

        final ItemInfo item = (ItemInfo) child.getTag();
        item.screen = screen;
        item.cellPosition = position;
        // An id of the cell's own, as CarHome saves the pending cell's id and after a
        // recreation finds its view again by it on its screen.
        child.setId(screen * CELL_IDS_PER_SCREEN + position + 1);

        group.addView(child, insert ? Math.min(position, group.getChildCount()) : -1);
    }

    /**
     * Starts dragging the view of a cell. CarHome calls it only for items that are not fixed.
     *
     * @param cellInfo The cell; its view is the dragged one.
     */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        mDragController.startDrag(cellInfo);
    }

    public void onDragEnter() {
        // the cells do not change while an item hovers
    }

    public void onDragExit() {
        // the cells do not change while an item hovers
    }

    /**
     * Takes a cell's view when dropped on a cell of the current screen, unless a fixed item
     * sits there.
     */
    public boolean acceptDrop(int x, int y, CellLayout.CellInfo dragInfo) {
        final int position = positionAt(x, y);
        // an app removed during the drag has taken the view off its screen already
        if (dragInfo.cell.getParent() == null || position < 0) {
            return false;
        }
        final View other = ((CellLayout) getChildAt(mCurrentScreen)).getChildAtPosition(position);
        return !((ItemInfo) other.getTag()).fixed;
    }

    /**
     * Moves the dropped view to the cell under the point. The view that sat there takes the
     * cell that was left, on the source screen. Both new places are stored, except for
     * placeholders.
     */
    public void onDrop(int x, int y, CellLayout.CellInfo dragInfo) {
        final View view = dragInfo.cell;
        final ItemInfo item = (ItemInfo) view.getTag();
        final int fromScreen = item.screen;
        final int fromPosition = item.cellPosition;
        final int toScreen = mCurrentScreen;
        final int toPosition = positionAt(x, y);
        if (fromScreen == toScreen && fromPosition == toPosition) {
            return;
        }

        final CellLayout from = (CellLayout) getChildAt(fromScreen);
        final CellLayout to = (CellLayout) getChildAt(toScreen);
        final View other = to.getChildAtPosition(toPosition);
        from.removeView(view);
        to.removeView(other);

        // On a shared screen the lower position goes in first, so the insert indices keep the
        // children in the order of their positions.
        if (fromScreen == toScreen && fromPosition < toPosition) {
            addInScreen(other, fromScreen, fromPosition, true);
            addInScreen(view, toScreen, toPosition, true);
        } else {
            addInScreen(view, toScreen, toPosition, true);
            addInScreen(other, fromScreen, fromPosition, true);
        }

        CarHomeModel.addOrMoveItemInDatabase(getContext(), item, toScreen, toPosition);
        final ItemInfo otherItem = (ItemInfo) other.getTag();
        if (!(otherItem instanceof ActionInfo
                && ACTION_ADD_SHORTCUT.equals(((ActionInfo) otherItem).action))) {
            CarHomeModel.addOrMoveItemInDatabase(getContext(), otherItem, fromScreen,
                    fromPosition);
        }
    }

    /**
     * Finds the cell of the current screen under a point of the workspace. The current screen
     * is taken to be in view, even while the pixels still scroll there.
     *
     * @return The cell position, or -1 when there is none.
     */
    private int positionAt(int x, int y) {
        return ((CellLayout) getChildAt(mCurrentScreen)).pointToPosition(x, y);
    }

    /**
     * Refreshes the icon and title of the shortcuts that start one of the given activities,
     * from the package manager. A shortcut with its own icon keeps its icon and title.
     *
     * @param apps The changed activities.
     */
    public void updateShortcuts(ArrayList<ApplicationInfo> apps) {
        final CarHomeApplication app = (CarHomeApplication) getContext().getApplicationContext();
        final IconCache iconCache = app.getIconCache();
        final PackageManager pm = getContext().getPackageManager();

        for (View view : getShortcutViews()) {
            final ShortcutInfo info = (ShortcutInfo) view.getTag();
            final ComponentName component = info.intent.getComponent();
            if (component == null || info.mIcon != null || !contains(apps, component)) {
                continue;
            }

            iconCache.remove(component);
            final Drawable icon = new FastBitmapDrawable(info.getIcon(iconCache));
            icon.setColorFilter(app.getTintingColorFilter());
            try {
                info.title = pm.getActivityInfo(component, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                // cannot happen: the model has just found the activity in its package
            }

            final TextView textView = (TextView) view;
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(info.title);
        }
    }

    private static boolean contains(ArrayList<ApplicationInfo> apps, ComponentName component) {
        for (ApplicationInfo app : apps) {
            if (component.equals(app.componentName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the shortcuts into the packages of the given applications: their views go, their
     * rows are deleted and placeholders take their cells.
     *
     * @param apps The removed applications; only their package names count.
     */
    public void removeItems(ArrayList<ApplicationInfo> apps) {
        final HashSet<String> packages = new HashSet<String>();
        for (ApplicationInfo app : apps) {
            packages.add(app.componentName.getPackageName());
        }

        for (View view : getShortcutViews()) {
            final ShortcutInfo info = (ShortcutInfo) view.getTag();
            if (packages.contains(getPackage(info.intent))) {
                ((ViewGroup) view.getParent()).removeView(view);
                CarHomeModel.deleteItemFromDatabase(getContext(), info);
                mCarHome.addShortcutActionInScreen(info.screen, info.cellPosition, true);
            }
        }
    }

    /**
     * @return The views of the shortcuts on all screens, collected into a list of their own, so
     *         the screens' children may change while it is gone through.
     */
    private ArrayList<View> getShortcutViews() {
        final ArrayList<View> views = new ArrayList<View>();
        final int screens = getChildCount();
        for (int screen = 0; screen < screens; screen++) {
            final ViewGroup layout = (ViewGroup) getChildAt(screen);
            final int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = layout.getChildAt(i);
                if (view.getTag() instanceof ShortcutInfo) {
                    views.add(view);
                }
            }
        }
        return views;
    }

    /**
     * @return The package an intent goes to: its component's, else the one set on it; may be null.
     */
    private static String getPackage(Intent intent) {
        final ComponentName component = intent.getComponent();
        return component != null ? component.getPackageName() : intent.getPackage();
    }
}
