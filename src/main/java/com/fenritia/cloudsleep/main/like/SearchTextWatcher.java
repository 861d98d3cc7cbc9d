/*
 * Text watcher for two search boxes, chosen by kind. Kind 0 searches a LikeFragment's liked audios
 * as the user types, and any other kind forwards edits to a CustomAudioCollectionView. Only
 * afterTextChanged acts, so each edit is handled once its final text is in the Editable. For kind
 * 0 the trimmed query either leaves search mode and refreshes the list, or filters through the
 * LikePresenter and pushes the result to the fragment and its adapter.
 */
package com.fenritia.cloudsleep.main.like;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.tellalor.base.BaseRecyclerViewAdapter;
import com.fenritia.cloudsleep.databinding.FragmentLikeBinding;
import com.fenritia.cloudsleep.view.CustomAudioCollectionView;

import java.util.List;

public final class SearchTextWatcher implements TextWatcher {
    /**
     * Selects the branch in afterTextChanged and the type that owner is cast to; a mismatched pair
     * fails with ClassCastException on the first edit.
     */
    public final int kind;
    public final Object owner;

    public SearchTextWatcher(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    private final void beforeLikeSearchChanged(CharSequence charSequence, int i, int i2, int i3) {}

    private final void onLikeSearchChanged(CharSequence charSequence, int i, int i2, int i3) {}

    private final void beforeCollectionSearchChanged(CharSequence charSequence, int i, int i2, int i3) {}

    private final void onCollectionSearchChanged(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        Object owner = this.owner;
        switch (this.kind) {
            case 0:
                {
                    LikeFragment fragment = (LikeFragment) owner;
                    // While this returns true, edits change nothing, so text set during that time
                    // starts no search.
                    if (!fragment.getSuppressTextWatcher()) {
                        String text;
                        String query;
                        // A null Editable gives an empty query, and trimming makes a
                        // whitespace-only entry count as empty; "  rain " becomes "rain".
                        if (editable == null || (text = editable.toString()) == null
                                || (query = kotlin.text.StringsKt.trim((CharSequence) text).toString()) == null) {
                            query = "";
                        }
                        int length = query.length();
                        OnBackPressedCallback callback = fragment.getBackPressCallback();
                        // An empty query leaves search mode, disables the back-press callback and hides
                        // the clear button.
                        if (length == 0) {
                            fragment.setSearchActive(false);
                            callback.setEnabled(false);
                            ((FragmentLikeBinding) fragment.binding).clearButton.setVisibility(View.GONE);
                            fragment.refreshList();
                        } else {
                            // A non-empty query enables the back-press callback and shows the clear button.
                            fragment.setSearchActive(true);
                            callback.setEnabled(true);
                            ((FragmentLikeBinding) fragment.binding).clearButton.setVisibility(View.VISIBLE);
                            // search in the full list when it is available
                            List list = !fragment.getFilteredAudios().isEmpty() ? fragment.getFilteredAudios() : fragment.getLikedAudios();
                            LikePresenter presenter = (LikePresenter) fragment.getPresenter();
                            // Results overwrite the shown list. While the full list is empty, the next
                            // search therefore filters the previous results, not a full list.
                            List result = presenter.searchMixAudios(query, list);
                            fragment.setLikedAudios(result);
                            BaseRecyclerViewAdapter adapter = fragment.getAudioAdapter();
                            // Before the adapter exists only the stored list changes, while the
                            // empty state and playback state are still refreshed.
                            if (adapter != null) {
                                adapter.setItems(result);
                            }
                            fragment.updateEmptyState();
                            fragment.refreshPlaybackState();
                        }
                    }
                    return;
                }
            default:
                {
                    int defaultMode = CustomAudioCollectionView.defaultMode;
                    ((CustomAudioCollectionView) owner).onEditTextChanged();
                    return;
                }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Nothing happens before a change, for either kind; all handling is in afterTextChanged.
        int kind = this.kind;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Likewise ignored for both kinds.
        int kind = this.kind;
    }
}
