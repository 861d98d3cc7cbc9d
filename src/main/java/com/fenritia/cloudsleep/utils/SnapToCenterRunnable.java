/*
 * After a pager scroll, finds the item that PagerSnapHelper snapped to and records it as the
 * controller's selected mixture. It then calls onSelected with it, resizes videos through the
 * adapter, and calls onSettled. When no snap view or no InfiniteAdapter.VH is found, it returns
 * without calling either callback.
 */
package com.fenritia.cloudsleep.utils;

import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tellalor.net.time.ActionLambda;
import com.fenritia.cloudsleep.main.InfiniteAdapter;
import com.fenritia.cloudsleep.models.MixtureAudioInfo;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

public final class SnapToCenterRunnable implements Runnable {
    public final ArrayList items;
    public final RecyclerView recyclerView;
    public final MixturePagerController owner;
    public final ActionLambda onSelected;
    public final Function0 onSettled;

    public SnapToCenterRunnable(MixturePagerController mixturePagerController, RecyclerView recyclerView, ArrayList arrayList, ActionLambda actionLambda, Function0 onSettled) {
        this.owner = mixturePagerController;
        this.recyclerView = recyclerView;
        this.items = arrayList;
        this.onSelected = actionLambda;
        this.onSettled = onSettled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MixturePagerController mixturePagerController = this.owner;
        RecyclerView recyclerView = this.recyclerView;
        PagerSnapHelper snapHelper = mixturePagerController.snapHelper;
        View snapView = snapHelper.findSnapView(recyclerView.getLayoutManager());
        if (snapView == null) {
            return;
        }
        RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(snapView);
        // Only holders from InfiniteAdapter count; any other holder type stops the run silently.
        InfiniteAdapter.VH viewHolder = childViewHolder instanceof InfiniteAdapter.VH ? (InfiniteAdapter.VH) childViewHolder : null;
        if (viewHolder == null) {
            return;
        }
        int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
        ArrayList arrayList = this.items;
        // The adapter repeats the list endlessly, so the position wraps modulo the list size: with
        // 5 items, position 12 selects index 2. The list must be non-empty, or the modulo throws
        // ArithmeticException.
        mixturePagerController.selectedMixture = (MixtureAudioInfo) arrayList.get(bindingAdapterPosition % arrayList.size());
        // The controller's selection is set before onSelected runs, so the callback and any code
        // it triggers see the new value.
        this.onSelected.invoke(mixturePagerController.selectedMixture);
        InfiniteAdapter infiniteAdapter = mixturePagerController.adapter;
        if (infiniteAdapter != null) {
            infiniteAdapter.updateVideoSizes(recyclerView);
        }
        // Runs last, after the selection and video resizing are done.
        this.onSettled.invoke();
    }
}
