/*
 * A horizontal, non-reversed LinearLayoutManager that rescales its children after every completed
 * layout and every horizontal scroll. Children near the middle stay close to full size, and the
 * others shrink with their distance from it.
 */
package com.fenritia.cloudsleep.main;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class CenterZoomLayoutManager extends LinearLayoutManager {
	/**
	 * Largest shrink fraction: a child at or beyond the focus radius is drawn at 0.85 scale.
	 */
	public final float scaleReduction = 0.15f;
	public final float focusRadiusRatio = 0.9f;

	// Shrinks each child the farther its center lies from the horizontal middle.
	public final void updateChildScales() {
		int childLeft;
		View child;
		float viewCenterX = getWidth() / 2.0f;
		float focusRadius = this.focusRadiusRatio * viewCenterX;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			if (child == null) continue;
			childLeft = getDecoratedLeft(child);
			// Example: a width of 1000 gives a centre of 500 and a focus radius of 450; a child
			// centred at 275 is 225 away, 225/450 = 0.5, so its scale is 1 - 0.5 * 0.15 = 0.925.
			float scale = 1.0f - (Math.min(focusRadius, Math.abs(viewCenterX - ((getDecoratedRight(child) + childLeft) / 2f))) / focusRadius) * scaleReduction;
			child.setScaleX(scale);
			child.setScaleY(scale);
		}
	}

	@Override
	public void onLayoutCompleted(RecyclerView.State state) {
		super.onLayoutCompleted(state);
		updateChildScales();
	}

	@Override
	public int scrollHorizontallyBy(int i, RecyclerView.Recycler recycler, RecyclerView.State state) {
		int scrolled = super.scrollHorizontallyBy(i, recycler, state);
		updateChildScales();
		return scrolled;
	}

	public CenterZoomLayoutManager(Context context) {
		super(context, 0, false);
	}
}
