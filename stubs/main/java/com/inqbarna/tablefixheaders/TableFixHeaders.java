// Stand-in for a fixed-header table view: the header row and the first column stay put while
// the body scrolls under them. setAdapter makes every cell view at once (the app's report
// tables are small); a drag past the touch slop scrolls the body, the header row across and
// the first column up and down; a tap reaches the cell, whose click listener the adapter set.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableFixHeaders extends ViewGroup {

    private final int touchSlop;

    // widths[0] is the first column, widths[c + 1] body column c; heights likewise with the
    // header row at index 0.
    private int[] widths = new int[1];
    private int[] heights = new int[1];
    private View corner;
    private final List<View> headerRow = new ArrayList<>();
    private final List<View> firstColumn = new ArrayList<>();
    // One list per body row.
    private final List<List<View>> body = new ArrayList<>();

    private int scrollOffsetX;
    private int scrollOffsetY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(TableAdapter adapter) {
        removeAllViews();
        corner = null;
        headerRow.clear();
        firstColumn.clear();
        body.clear();
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        widths = new int[1];
        heights = new int[1];
        if (adapter != null) {
            int rows = adapter.getRowCount();
            int columns = adapter.getColumnCount();
            widths = new int[columns + 1];
            heights = new int[rows + 1];
            for (int c = -1; c < columns; c++) {
                widths[c + 1] = adapter.getWidth(c);
            }
            for (int r = -1; r < rows; r++) {
                heights[r + 1] = adapter.getHeight(r);
            }
            // Added body first, then first column, header row and corner, so the fixed parts
            // are drawn over the body and get touches first.
            for (int r = 0; r < rows; r++) {
                List<View> rowViews = new ArrayList<>();
                for (int c = 0; c < columns; c++) {
                    rowViews.add(addCell(adapter, r, c));
                }
                body.add(rowViews);
            }
            for (int r = 0; r < rows; r++) {
                firstColumn.add(addCell(adapter, r, -1));
            }
            for (int c = 0; c < columns; c++) {
                headerRow.add(addCell(adapter, -1, c));
            }
            corner = addCell(adapter, -1, -1);
        }
        requestLayout();
        invalidate();
    }

    private View addCell(TableAdapter adapter, int row, int column) {
        View view = adapter.getView(row, column, this);
        addView(view, new LayoutParams(widths[column + 1], heights[row + 1]));
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(sum(widths), widthMeasureSpec),
                resolveSize(sum(heights), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeCells();
    }

    /**
     * Clamps the scroll offsets and puts every cell where they say.
     */
    private void placeCells() {
        scrollOffsetX = clamp(scrollOffsetX, sum(widths) - getWidth());
        scrollOffsetY = clamp(scrollOffsetY, sum(heights) - getHeight());
        if (corner != null) {
            corner.layout(0, 0, widths[0], heights[0]);
        }
        int x = widths[0] - scrollOffsetX;
        for (int c = 0; c < headerRow.size(); c++) {
            headerRow.get(c).layout(x, 0, x + widths[c + 1], heights[0]);
            x += widths[c + 1];
        }
        int y = heights[0] - scrollOffsetY;
        for (int r = 0; r < body.size(); r++) {
            int bottom = y + heights[r + 1];
            firstColumn.get(r).layout(0, y, widths[0], bottom);
            x = widths[0] - scrollOffsetX;
            List<View> rowViews = body.get(r);
            for (int c = 0; c < rowViews.size(); c++) {
                rowViews.get(c).layout(x, y, x + widths[c + 1], bottom);
                x += widths[c + 1];
            }
            y = bottom;
        }
    }

    private static int clamp(int offset, int max) {
        return Math.max(0, Math.min(offset, max));
    }

    private static int sum(int[] sizes) {
        int total = 0;
        for (int size : sizes) {
            total += size;
        }
        return total;
    }

    /**
     * Draws each part clipped to its own area, so body cells scrolled under the header row or
     * the first column do not show through them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        long time = getDrawingTime();
        int fixedWidth = widths[0];
        int fixedHeight = heights[0];
        for (List<View> rowViews : body) {
            drawClipped(canvas, rowViews, fixedWidth, fixedHeight, getWidth(), getHeight(), time);
        }
        drawClipped(canvas, firstColumn, 0, fixedHeight, fixedWidth, getHeight(), time);
        drawClipped(canvas, headerRow, fixedWidth, 0, getWidth(), fixedHeight, time);
        if (corner != null) {
            drawChild(canvas, corner, time);
        }
    }

    private void drawClipped(Canvas canvas, List<View> views, int left, int top, int right, int bottom,
            long time) {
        int saved = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (View view : views) {
            drawChild(canvas, view, time);
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && pastSlop(event)) {
                    startDrag();
                    dragTo(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && pastSlop(event)) {
                    startDrag();
                }
                if (dragging) {
                    dragTo(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean pastSlop(MotionEvent event) {
        return Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Scrolls the body by the finger's movement since the last event (since the touch down, for
     * the move that starts the drag).
     */
    private void dragTo(MotionEvent event) {
        scrollOffsetX += Math.round(lastX - event.getX());
        scrollOffsetY += Math.round(lastY - event.getY());
        lastX = event.getX();
        lastY = event.getY();
        placeCells();
        invalidate();
    }
}
