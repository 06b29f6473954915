package com.android.carhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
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
    private static final String TAG = "CarHome.Workspace";

    /** Touch states reported to the {@link OnTouchListener}s. */
    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_STATE_SCROLLING = 1;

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
         * @param touchState {@link #TOUCH_STATE_REST} or {@link #TOUCH_STATE_SCROLLING}, after
         *                   the event was handled.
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
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace,
                defStyle, 0);
        mDefaultScreen = Math.max(0, a.getInt(R.styleable.Workspace_defaultScreen, 0));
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
        if (listener != null && !mScreenChangeListeners.contains(listener)) {
            mScreenChangeListeners.add(listener);
        }
    }

    public void removeOnScreenChangeListener(OnScreenChangeListener listener) {
        mScreenChangeListeners.remove(listener);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        if (listener != null && !mTouchListeners.contains(listener)) {
            mTouchListeners.add(listener);
        }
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
        if (mLeftIndicator != null) {
            mLeftIndicator.setLevel(mCurrentScreen > 0 ? 1 : 0);
        }
        if (mRightIndicator != null) {
            mRightIndicator.setLevel(mCurrentScreen < getChildCount() - 1 ? 1 : 0);
        }
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Shows the given screen at once, without animation.
     *
     * @param screen The screen; clamped to the screens there are.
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
     */
    private void snapToScreen(int screen, boolean animate) {
        final int whichScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        final boolean changed = whichScreen != mCurrentScreen;
        mCurrentScreen = whichScreen;
        CarHome.setScreen(whichScreen);
        updateIndicators();

        final int newX = whichScreen * getWidth();
        if (animate && getWidth() > 0) {
            mScroller.forceFinished(true);
            mScroller.startScroll(getScrollX(), 0, newX - getScrollX(), 0, SNAP_DURATION);
            removeCallbacks(mScrollAnimation);
            postOnAnimation(mScrollAnimation);
        } else {
            mScroller.forceFinished(true);
            scrollTo(newX, 0);
        }

        if (changed) {
            // a copy, so a listener may remove itself
            for (OnScreenChangeListener listener
                    : new ArrayList<OnScreenChangeListener>(mScreenChangeListeners)) {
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
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // the screens fill the workspace whatever the layout file says
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final boolean handled = super.dispatchTouchEvent(ev);
        for (OnTouchListener listener : new ArrayList<OnTouchListener>(mTouchListeners)) {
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
                    final int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                    final int newX = (int) (getScrollX() + mLastMotionX - x);
                    scrollTo(Math.max(0, Math.min(newX, maxX)), 0);
                    mLastMotionX = x;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    if (Float.isNaN(velocity)) {
                        velocity = 0;
                    }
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
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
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
     * @param child The view; its tag, an {@link ItemInfo}, gets the screen and position too.
     * @param screen The screen.
     * @param position The cell position on that screen.
     * @param insert true to add the view at child index min(position, child count), false to add
     *               it after the other children.
     */
    public void addInScreen(View child, int screen, int position, boolean insert) {
        if (child == null) {
            return;
        }
        if (screen < 0 || screen >= getChildCount()) {
            Log.e(TAG, "no screen " + screen + " for " + child.getTag());
            return;
        }

        final CellLayout group = (CellLayout) getChildAt(screen);
        final View old = group.getChildAtPosition(position);
        if (old != null && old != child) {
            group.removeView(old);
        }
        final ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(child);
        }

        final ViewGroup.LayoutParams params = child.getLayoutParams();
        final CellLayout.LayoutParams lp = params instanceof CellLayout.LayoutParams
                ? (CellLayout.LayoutParams) params : new CellLayout.LayoutParams();
        lp.position = position;

        final Object tag = child.getTag();
        if (tag instanceof ItemInfo) {
            ((ItemInfo) tag).screen = screen;
            ((ItemInfo) tag).cellPosition = position;
        }
        // An id of the cell's own, as CarHome saves the pending cell's id and after a
        // recreation finds its view again by it on its screen.
        child.setId(screen * CELL_IDS_PER_SCREEN + position + 1);

        group.addView(child, insert ? Math.min(position, group.getChildCount()) : -1, lp);
    }

    /**
     * Starts dragging the view of a cell. CarHome calls it only for items that are not fixed.
     *
     * @param cellInfo The cell; its view is the dragged one.
     */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        mDragController.startDrag(cellInfo.cell, cellInfo);
    }

    public void onDragEnter(int x, int y, Object dragInfo) {
        // the cells do not change while an item hovers
    }

    public void onDragExit(Object dragInfo) {
        // the cells do not change while an item hovers
    }

    /**
     * Takes a cell's view when dropped on a cell of the current screen, unless a fixed item
     * sits there.
     */
    public boolean acceptDrop(int x, int y, Object dragInfo) {
        if (!(dragInfo instanceof CellLayout.CellInfo)) {
            return false;
        }
        final View view = ((CellLayout.CellInfo) dragInfo).cell;
        final int position = positionAt(x, y);
        // the view must still sit on one of the screens
        if (view == null || !(view.getParent() instanceof CellLayout)
                || indexOfChild((View) view.getParent()) < 0 || position < 0) {
            return false;
        }
        final View other = ((CellLayout) getChildAt(mCurrentScreen)).getChildAtPosition(position);
        return other == null || other == view || !(other.getTag() instanceof ItemInfo)
                || !((ItemInfo) other.getTag()).fixed;
    }

    /**
     * Moves the dropped view to the cell under the point. The view that sat there takes the
     * cell that was left, on the source screen. Both new places are stored, except for
     * placeholders.
     */
    public void onDrop(int x, int y, Object dragInfo) {
        final View view = ((CellLayout.CellInfo) dragInfo).cell;
        final CellLayout from = (CellLayout) view.getParent();
        final int fromScreen = indexOfChild(from);
        final int fromPosition = ((CellLayout.LayoutParams) view.getLayoutParams()).position;
        final int toScreen = mCurrentScreen;
        final int toPosition = positionAt(x, y);
        if (fromScreen == toScreen && fromPosition == toPosition) {
            return;
        }

        final CellLayout to = (CellLayout) getChildAt(toScreen);
        final View other = to.getChildAtPosition(toPosition);
        from.removeView(view);
        if (other != null) {
            to.removeView(other);
        }

        // On a shared screen the lower position goes in first, so the insert indices keep the
        // children in the order of their positions.
        if (other != null && fromScreen == toScreen && fromPosition < toPosition) {
            addInScreen(other, fromScreen, fromPosition, true);
            addInScreen(view, toScreen, toPosition, true);
        } else {
            addInScreen(view, toScreen, toPosition, true);
            if (other != null) {
                addInScreen(other, fromScreen, fromPosition, true);
            }
        }

        storeItem(view, toScreen, toPosition);
        if (other != null) {
            storeItem(other, fromScreen, fromPosition);
        }
    }

    /**
     * Stores the new place of a view's item, unless it is a placeholder.
     */
    private void storeItem(View view, int screen, int position) {
        final Object tag = view.getTag();
        if (tag instanceof ItemInfo && !isPlaceholder((ItemInfo) tag)) {
            final ItemInfo item = (ItemInfo) tag;
            item.screen = screen;
            item.cellPosition = position;
            CarHomeModel.addOrMoveItemInDatabase(getContext(), item, screen, position);
        }
    }

    /**
     * @return true for the "add shortcut" placeholders, which are never stored.
     */
    static boolean isPlaceholder(ItemInfo item) {
        return item instanceof ActionInfo
                && ACTION_ADD_SHORTCUT.equals(((ActionInfo) item).action);
    }

    /**
     * Finds the cell of the current screen under a point of the workspace. The current screen
     * is taken to be in view, even while the pixels still scroll there.
     *
     * @return The cell position, or -1 when there is none.
     */
    private int positionAt(int x, int y) {
        final View child = getChildAt(mCurrentScreen);
        if (!(child instanceof CellLayout)) {
            return -1;
        }
        final CellLayout layout = (CellLayout) child;
        return layout.pointToPosition(x - (layout.getLeft() - mCurrentScreen * getWidth()),
                y - layout.getTop());
    }

    /**
     * Refreshes the icon and title of the shortcuts that start one of the given activities,
     * from the package manager. A shortcut with its own icon keeps its icon and title.
     *
     * @param apps The changed activities.
     */
    public void updateShortcuts(ArrayList<ApplicationInfo> apps) {
        final Context context = getContext();
        final CarHomeApplication app = (CarHomeApplication) context.getApplicationContext();
        final IconCache iconCache = app.getIconCache();
        final PackageManager pm = context.getPackageManager();

        final int screens = getChildCount();
        for (int screen = 0; screen < screens; screen++) {
            final ViewGroup layout = (ViewGroup) getChildAt(screen);
            final int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = layout.getChildAt(i);
                if (!(view.getTag() instanceof ShortcutInfo)) {
                    continue;
                }
                final ShortcutInfo info = (ShortcutInfo) view.getTag();
                final ComponentName component =
                        info.intent != null ? info.intent.getComponent() : null;
                if (component == null || info.mIcon != null || !contains(apps, component)) {
                    continue;
                }

                iconCache.remove(component);
                final Drawable icon = new FastBitmapDrawable(info.getIcon(iconCache));
                icon.setColorFilter(app.getTintingColorFilter());
                try {
                    final ActivityInfo activityInfo = pm.getActivityInfo(component, 0);
                    final CharSequence label = activityInfo.loadLabel(pm);
                    if (label != null) {
                        info.title = label;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "no activity " + component);
                }

                if (view instanceof TextView) {
                    final TextView textView = (TextView) view;
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    textView.setText(info.title);
                }
            }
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
            if (app.componentName != null) {
                packages.add(app.componentName.getPackageName());
            }
        }

        final Context context = getContext();
        final int screens = getChildCount();
        for (int screen = 0; screen < screens; screen++) {
            final ViewGroup layout = (ViewGroup) getChildAt(screen);
            // collected first, as the placeholders change the children
            final ArrayList<View> removed = new ArrayList<View>();
            final int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = layout.getChildAt(i);
                if (view.getTag() instanceof ShortcutInfo) {
                    final Intent intent = ((ShortcutInfo) view.getTag()).intent;
                    if (intent != null && packages.contains(getPackage(intent))) {
                        removed.add(view);
                    }
                }
            }

            for (View view : removed) {
                final ItemInfo item = (ItemInfo) view.getTag();
                final int position = ((CellLayout.LayoutParams) view.getLayoutParams()).position;
                layout.removeView(view);
                CarHomeModel.deleteItemFromDatabase(context, item);
                if (mCarHome != null) {
                    mCarHome.addShortcutActionInScreen(screen, position, true);
                }
            }
        }
    }

    /**
     * @return The package an intent goes to: its component's, else the one set on it; may be null.
     */
    private static String getPackage(Intent intent) {
        final ComponentName component = intent.getComponent();
        return component != null ? component.getPackageName() : intent.getPackage();
    }
}
