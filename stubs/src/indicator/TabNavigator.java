package indicator;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import callbacks.BaseCallback;

/**
 * Stand-in for the tab-indicator library's scrolling navigator (the library is not served): a row
 * of the adapter's title views with a line under the selected one. A pager drives it through
 * onPageScrolled, onPageSelected and onPageScrollStateChanged; the line follows the swipe and the
 * row scrolls so that the selected title sits at scrollPivotX of the width.
 */
public class TabNavigator extends HorizontalScrollView {
    public float scrollPivotX = 0.5f;
    public int scrollState;
    public BaseCallback adapter;

    private final FrameLayout content;
    private final LinearLayout titles;
    private final View line;
    private int selected;

    public TabNavigator(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        content = new FrameLayout(context);
        titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.HORIZONTAL);
        titles.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(titles, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        line = new View(context);
        line.setBackgroundColor(Color.WHITE);
        int lineHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        content.addView(line, new FrameLayout.LayoutParams(0, lineHeight, Gravity.BOTTOM));
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseCallback adapter) {
        this.adapter = adapter;
        titles.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.addView(adapter.getTitleView(getContext(), i),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        selected = Math.min(selected, Math.max(0, titles.getChildCount() - 1));
        markSelected();
        post(() -> onPageScrolled(0f, selected));
    }

    public int getSelectedIndex() {
        return selected;
    }

    public View getTitleAt(int index) {
        return titles.getChildAt(index);
    }

    /** Moves the line between the title at position and the next one, offset (0..1) of the way. */
    public void onPageScrolled(float positionOffset, int position) {
        View from = titles.getChildAt(position);
        if (from == null) {
            return;
        }
        View to = titles.getChildAt(Math.min(position + 1, titles.getChildCount() - 1));
        float left = from.getLeft() + (to.getLeft() - from.getLeft()) * positionOffset;
        float width = from.getWidth() + (to.getWidth() - from.getWidth()) * positionOffset;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) line.getLayoutParams();
        params.width = Math.round(width);
        line.setLayoutParams(params);
        line.setTranslationX(left);
        float center = left + width / 2f;
        smoothScrollTo(Math.max(0, Math.round(center - getWidth() * scrollPivotX)), 0);
    }

    public void onPageSelected(int position) {
        if (position < 0 || position >= titles.getChildCount()) {
            return;
        }
        selected = position;
        markSelected();
    }

    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    private void markSelected() {
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).setSelected(i == selected);
        }
    }
}
