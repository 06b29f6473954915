package com.android.carhome;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen of the {@link Workspace}: a grid of cells, each holding at most one item view.
 *
 * The grid is given along the long and the short axis of the screen. In landscape the long axis
 * runs horizontally, so there are longAxisCells columns and shortAxisCells rows; in portrait the
 * two are swapped. Cells are numbered row by row: position = row * countX + column. Each child
 * keeps its position in its {@link LayoutParams}. The cells share the space inside the paddings
 * evenly, and every child fills its cell.
 */
public class CellLayout extends ViewGroup {
    /** The default grid of the default workspace: 3 cells along the long axis, 2 along the short. */
    private static final int DEFAULT_LONG_AXIS_CELLS = 3;
    private static final int DEFAULT_SHORT_AXIS_CELLS = 2;

    // the attributes of the grid
    private final int mCellWidth;
    private final int mCellHeight;
    private final int mLongAxisStartPadding;
    private final int mLongAxisEndPadding;
    private final int mShortAxisStartPadding;
    private final int mShortAxisEndPadding;
    private final int mShortAxisCells;
    private final int mLongAxisCells;

    private boolean mPortrait;

    /**
     * Describes a cell of the workspace: the view in it (may be null), its screen and its
     * position on that screen.
     */
    public static final class CellInfo {
        public View cell;
        public int screen;
        public int position;
    }

    /**
     * The layout parameters of a child: the cell it sits in. The width and height given in a
     * layout file are ignored, since every child fills its cell.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The cell position, counted row by row; -1 while the child has no cell. */
        public int position = -1;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                position = ((LayoutParams) source).position;
            }
        }
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout,
                defStyle, 0);
        mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 0);
        mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 0);
        mLongAxisStartPadding =
                a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
        mLongAxisEndPadding =
                a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
        mShortAxisStartPadding =
                a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
        mShortAxisEndPadding =
                a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
        // at least one cell along each axis, so positions and divisions stay defined
        mShortAxisCells = Math.max(1,
                a.getInt(R.styleable.CellLayout_shortAxisCells, DEFAULT_SHORT_AXIS_CELLS));
        mLongAxisCells = Math.max(1,
                a.getInt(R.styleable.CellLayout_longAxisCells, DEFAULT_LONG_AXIS_CELLS));
        a.recycle();

        updateOrientation();
    }

    /**
     * Reads the orientation of the configuration. Only portrait swaps the axes; an undefined
     * orientation counts as landscape, the usual one in a car dock.
     */
    private void updateOrientation() {
        mPortrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return The number of columns.
     */
    public int getCountX() {
        return mPortrait ? mShortAxisCells : mLongAxisCells;
    }

    /**
     * @return The number of rows.
     */
    public int getCountY() {
        return mPortrait ? mLongAxisCells : mShortAxisCells;
    }

    /**
     * Tells which cells hold a child.
     *
     * @return One entry for each cell, indexed by position; true where a child sits.
     */
    public boolean[] getOccupiedCells() {
        final boolean[] occupied = new boolean[getCountX() * getCountY()];
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final int position = getPosition(getChildAt(i));
            if (position >= 0 && position < occupied.length) {
                occupied[position] = true;
            }
        }
        return occupied;
    }

    /**
     * Returns the child in the given cell.
     *
     * @param position The cell position.
     * @return The child at that position, or null when the cell is free.
     */
    public View getChildAtPosition(int position) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (getPosition(child) == position) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the cell under a point.
     *
     * @param x The horizontal coordinate, relative to this layout's left edge.
     * @param y The vertical coordinate, relative to this layout's top edge.
     * @return The cell position, or -1 when the point lies outside the grid or the layout has no
     *         size yet.
     */
    public int pointToPosition(int x, int y) {
        final int left = getGridLeft();
        final int top = getGridTop();
        final int width = getWidth() - getGridRight() - left;
        final int height = getHeight() - getGridBottom() - top;
        if (width <= 0 || height <= 0 || x < left || y < top
                || x >= left + width || y >= top + height) {
            return -1;
        }

        // the inverse of the even split in onLayout
        final int column = Math.min((x - left) * getCountX() / width, getCountX() - 1);
        final int row = Math.min((y - top) * getCountY() / height, getCountY() - 1);
        return row * getCountX() + column;
    }

    /**
     * @return The position kept in the child's layout parameters, or -1 when it has none.
     */
    private static int getPosition(View child) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).position : -1;
    }

    // The paddings of the grid: the view's own padding plus the axis paddings that lie on that
    // side. In landscape the long axis runs from left to right, in portrait from top to bottom.

    private int getGridLeft() {
        return getPaddingLeft() + (mPortrait ? mShortAxisStartPadding : mLongAxisStartPadding);
    }

    private int getGridRight() {
        return getPaddingRight() + (mPortrait ? mShortAxisEndPadding : mLongAxisEndPadding);
    }

    private int getGridTop() {
        return getPaddingTop() + (mPortrait ? mLongAxisStartPadding : mShortAxisStartPadding);
    }

    private int getGridBottom() {
        return getPaddingBottom() + (mPortrait ? mLongAxisEndPadding : mShortAxisEndPadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateOrientation();

        final int countX = getCountX();
        final int countY = getCountY();
        final int paddingX = getGridLeft() + getGridRight();
        final int paddingY = getGridTop() + getGridBottom();

        // cellWidth and cellHeight give the wanted size; a size given by the parent wins
        final int width = resolveSize(countX * mCellWidth + paddingX, widthMeasureSpec);
        final int height = resolveSize(countY * mCellHeight + paddingY, heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int gridWidth = Math.max(0, width - paddingX);
        final int gridHeight = Math.max(0, height - paddingY);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int position = getPosition(child);
            int childWidth = 0;
            int childHeight = 0;
            if (position >= 0 && position < countX * countY) {
                final int column = position % countX;
                final int row = position / countX;
                childWidth = cellEdge(column + 1, countX, gridWidth)
                        - cellEdge(column, countX, gridWidth);
                childHeight = cellEdge(row + 1, countY, gridHeight)
                        - cellEdge(row, countY, gridHeight);
            }
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int countX = getCountX();
        final int countY = getCountY();
        final int left = getGridLeft();
        final int top = getGridTop();
        final int gridWidth = Math.max(0, r - l - left - getGridRight());
        final int gridHeight = Math.max(0, b - t - top - getGridBottom());

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int position = getPosition(child);
            if (position >= 0 && position < countX * countY) {
                final int column = position % countX;
                final int row = position / countX;
                child.layout(left + cellEdge(column, countX, gridWidth),
                        top + cellEdge(row, countY, gridHeight),
                        left + cellEdge(column + 1, countX, gridWidth),
                        top + cellEdge(row + 1, countY, gridHeight));
            } else {
                // a child without a cell is not shown
                child.layout(0, 0, 0, 0);
            }
        }
    }

    /**
     * Splits a length evenly among cells. Example: 100 pixels in 3 cells give the edges 0, 33,
     * 66 and 100.
     *
     * @return The offset of the leading edge of the given cell; index == cells gives the length.
     */
    private static int cellEdge(int index, int cells, int length) {
        return index * length / cells;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
