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
 * two are swapped. Cells are numbered row by row: position = row * countX + column. A child sits
 * in the cell of its tag's {@link ItemInfo#cellPosition}, which {@link Workspace#addInScreen}
 * sets. The cells share the space inside the paddings evenly, and every child fills its cell.
 */
public class CellLayout extends ViewGroup {
    // the attributes of the grid
    private final int mCellWidth;
    private final int mCellHeight;
    private final int mLongAxisStartPadding;
    private final int mLongAxisEndPadding;
    private final int mShortAxisStartPadding;
    private final int mShortAxisEndPadding;
    private final int mShortAxisCells;
    private final int mLongAxisCells;

    /**
     * Describes a cell of the workspace: the view in it (may be null), its screen and its
     * position on that screen.
     */
    public static final class CellInfo {
        public View cell;
        public int screen;
        public int position;
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout);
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
        mShortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 0);
        mLongAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 0);
        a.recycle();
    }

    /**
     * Only portrait swaps the axes; an undefined orientation counts as landscape, the usual one
     * in a car dock.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return The number of columns.
     */
    public int getCountX() {
        return isPortrait() ? mShortAxisCells : mLongAxisCells;
    }

    /**
     * @return The number of rows.
     */
    public int getCountY() {
        return isPortrait() ? mLongAxisCells : mShortAxisCells;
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
            occupied[getPosition(getChildAt(i))] = true;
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
     * @return The cell position, or -1 when the point lies outside the grid.
     */
    public int pointToPosition(int x, int y) {
        final int left = getGridLeft();
        final int top = getGridTop();
        final int width = getWidth() - getGridRight() - left;
        final int height = getHeight() - getGridBottom() - top;
        if (x < left || y < top || x >= left + width || y >= top + height) {
            return -1;
        }

        // the inverse of the even split of cellEdge
        final int column = (x - left) * getCountX() / width;
        final int row = (y - top) * getCountY() / height;
        return row * getCountX() + column;
    }

    private static int getPosition(View child) {
        return ((ItemInfo) child.getTag()).cellPosition;
    }

    // The paddings of the grid: the view's own padding plus the axis paddings that lie on that
    // side. In landscape the long axis runs from left to right, in portrait from top to bottom.

    private int getGridLeft() {
        return getPaddingLeft() + (isPortrait() ? mShortAxisStartPadding : mLongAxisStartPadding);
    }

    private int getGridRight() {
        return getPaddingRight() + (isPortrait() ? mShortAxisEndPadding : mLongAxisEndPadding);
    }

    private int getGridTop() {
        return getPaddingTop() + (isPortrait() ? mLongAxisStartPadding : mShortAxisStartPadding);
    }

    private int getGridBottom() {
        return getPaddingBottom() + (isPortrait() ? mLongAxisEndPadding : mShortAxisEndPadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int countX = getCountX();
        final int countY = getCountY();
        final int paddingX = getGridLeft() + getGridRight();
        final int paddingY = getGridTop() + getGridBottom();

        // cellWidth and cellHeight give the wanted size; a size given by the parent wins
        final int width = resolveSize(countX * mCellWidth + paddingX, widthMeasureSpec);
        final int height = resolveSize(countY * mCellHeight + paddingY, heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int gridWidth = width - paddingX;
        final int gridHeight = height - paddingY;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int column = getPosition(child) % countX;
            final int row = getPosition(child) / countX;
            child.measure(MeasureSpec.makeMeasureSpec(cellEdge(column + 1, countX, gridWidth)
                            - cellEdge(column, countX, gridWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellEdge(row + 1, countY, gridHeight)
                            - cellEdge(row, countY, gridHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int countX = getCountX();
        final int countY = getCountY();
        final int gridWidth = r - l - getGridLeft() - getGridRight();
        final int gridHeight = b - t - getGridTop() - getGridBottom();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int column = getPosition(child) % countX;
            final int row = getPosition(child) / countX;
            final int left = getGridLeft() + cellEdge(column, countX, gridWidth);
            final int top = getGridTop() + cellEdge(row, countY, gridHeight);
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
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
}
