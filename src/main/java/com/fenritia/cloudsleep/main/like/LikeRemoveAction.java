/*
 * Callback with two jobs, chosen by the constructor used. Mode 0 removes one liked MixAudio from a
 * LikeFragment's adapter and lists, then tells the activity. Mode 1 runs Regex.find on a text from
 * a start index.
 */
package com.fenritia.cloudsleep.main.like;

import androidx.fragment.app.FragmentActivity;

import com.fenritia.cloudsleep.database.audio.MixAudio;
import com.fenritia.cloudsleep.main.MainActivity;

import functions.VoidCallback;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.text.Regex;

import runtime.KotlinUnit;

public final class LikeRemoveAction implements VoidCallback {
    /**
     * Set to 0 or 1 by the constructor used; target, index and audio change meaning with it
     * (fragment, adapter position and MixAudio, or Regex, start index and input text).
     */
    public final int mode;
    public final Object target;
    public final int index;
    public final Object audio;

    public LikeRemoveAction(LikeFragment likeFragment, int index, MixAudio mixAudio) {
        this.mode = 0;
        this.target = likeFragment;
        this.index = index;
        this.audio = mixAudio;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    LikeFragment fragment = (LikeFragment) this.target;
                    CollectionAudioAdapter adapter = fragment.getAudioAdapter();
                    if (adapter != null) {
                        int index = this.index;
                        // An index outside 0 to size - 1 (for example index 5 with 3 rows) leaves
                        // the adapter untouched, but the audio is still dropped from both lists
                        // below.
                        if (index >= 0) {
                            List items = adapter.items;
                            if (index < items.size()) {
                                items.remove(index);
                                adapter.notifyItemRemoved(index);
                            }
                        }
                    }
                    // Copies the list before removing, so the fragment's own list is not edited in
                    // place, then stores the copy; every entry the matcher accepts is removed,
                    // duplicates included.
                    List list = CollectionsKt.toMutableList((java.util.Collection) fragment.getLikedAudios());
                    MixAudio mixAudio;
                    CollectionsKt.removeAll(list, new MixAudioIdMatcher(mixAudio = (MixAudio) this.audio, 0));
                    fragment.setLikedAudios(list);
                    List sourceCopy = CollectionsKt.toMutableList((java.util.Collection) fragment.getFilteredAudios());
                    CollectionsKt.removeAll(sourceCopy, new MixAudioIdMatcher(mixAudio, 1));
                    fragment.setFilteredAudios(sourceCopy);
                    FragmentActivity activity = fragment.getActivity();
                    MainActivity mainActivity;
                    if (activity instanceof MainActivity) {
                        mainActivity = (MainActivity) activity;
                    } else {
                        mainActivity = null;
                    }
                    // A null host or one that is not a MainActivity skips the notice, but the
                    // fragment still updates its empty state and playback state.
                    if (mainActivity != null) {
                        mainActivity.onLikeRemoved(mixAudio);
                    }
                    fragment.updateEmptyState();
                    fragment.refreshPlaybackState();
                    return KotlinUnit.INSTANCE;
                }
            default:
                // Returns the first match at or after index, or null; Kotlin's Regex.find throws
                // if index is below 0 or past the text's length.
                return ((Regex) this.target).find((CharSequence) this.audio, this.index);
        }
    }

    public LikeRemoveAction(Regex regex, CharSequence charSequence, int startIndex) {
        this.mode = 1;
        this.target = regex;
        this.audio = charSequence;
        this.index = startIndex;
    }
}
