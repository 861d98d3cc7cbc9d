/*
 * Stand-in for the zyyoona7 WheelView library (com.zyyoona7.wheel), which no registry here serves.
 * A plain vertical picker with the members the app calls: it draws the items around the selected
 * one (selected and normal text colours), scrolls with a vertical drag that settles on the nearest
 * item (wrapping when cyclic), and tells its WheelSelectListener the new position. "Curved" is kept
 * as a flag only; the items are drawn flat.
 */
package com.zyyoona7.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelSelectListener;

public class WheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> items = new ArrayList<>();
    private int visibleItems = 5;
    private int selectedTextColor = Color.BLACK;
    private int normalTextColor = Color.GRAY;
    private boolean cyclic;
    private boolean curved;
    private int selectedPosition;
    private float dragOffset;
    private float lastY;
    private WheelSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int visibleItems) {
        this.visibleItems = Math.max(1, visibleItems);
        requestLayout();
        invalidate();
    }

    public void setData(List<?> data) {
        items.clear();
        for (Object item : data) {
            items.add(String.valueOf(item));
        }
        selectedPosition = items.isEmpty() ? 0 : Math.min(selectedPosition, items.size() - 1);
        invalidate();
    }

    /** The items' text size, in sp. */
    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCurved() {
        return curved;
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
    }

    public void setOnItemPositionChangedListener(WheelSelectListener listener) {
        this.listener = listener;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** Selects [position] at once; the listener hears of it when the position changes. */
    public void setSelectedItemPosition(int position) {
        select(position);
    }

    /** Scrolls to [position]; this stand-in settles there at once, whatever the duration. */
    public void smoothScrollTo(int position, int durationMillis) {
        select(position);
    }

    private void select(int position) {
        if (items.isEmpty()) {
            return;
        }
        int size = items.size();
        int target = cyclic ? ((position % size) + size) % size : Math.max(0, Math.min(position, size - 1));
        dragOffset = 0f;
        invalidate();
        if (target != selectedPosition) {
            selectedPosition = target;
            if (listener != null) {
                listener.onItemSelected(this, target);
            }
        }
    }

    private float itemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height > 0 ? (float) height / visibleItems : paint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(paint.getTextSize() * 2f * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float baseline = (paint.descent() + paint.ascent()) / 2f;
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedPosition + i;
            if (cyclic) {
                index = ((index % items.size()) + items.size()) % items.size();
            } else if (index < 0 || index >= items.size()) {
                continue;
            }
            paint.setColor(i == 0 ? selectedTextColor : normalTextColor);
            canvas.drawText(items.get(index), getWidth() / 2f, centerY + i * itemHeight + dragOffset - baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0f;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dragging up brings the later items to the middle.
                int steps = Math.round(-dragOffset / itemHeight());
                // A release settles by drag distance alone, with no fling and no animation. The
                // library's wheel keeps scrolling with the finger's velocity before it settles.
                select(selectedPosition + steps);
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
