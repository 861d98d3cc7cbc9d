/*
 * A FlowCollector whose kind picks which owner receives each emitted value and how. Kind 0
 * forwards a SoundsAudioUiState to MainActivity's floating play bar, and kind 1 forwards its
 * playing tracks and playing flag to a LikeFragment. Kind 2 marks the matching items of a
 * SoundTabFragment as selected and resubmits them to its adapter. Any other kind makes an
 * AudioPlaybackService refresh its state and then its notification. Every branch returns Unit
 * directly, so emit never suspends.
 */
package com.fenritia.cloudsleep.main;

import com.tellalor.base.BaseRecyclerViewAdapter;
import com.fenritia.cloudsleep.main.like.LikeFragment;
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment;
import com.fenritia.cloudsleep.models.AudioItemBean;
import com.fenritia.cloudsleep.service.AudioPlaybackService;
import com.fenritia.cloudsleep.service.SoundsAudioUiState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

import java.util.List;
import java.util.Set;

public final class SoundStateCollector implements FlowCollector {
    public final int kind;
    public final Object owner;

    /**
     * owner comes first here, unlike the kind-first order of MainPageUpdater; owner must be the
     * type that the kind's branch casts to.
     */
    public SoundStateCollector(final Object owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object emit(final Object o, final Continuation continuation) {
        final Unit result = Unit.INSTANCE;
        switch (this.kind) {
            default: {
                final float floatValue = ((Number)o).floatValue();
                final int serviceState = AudioPlaybackService.sharedState;
                final AudioPlaybackService audioPlaybackService = (AudioPlaybackService)this.owner;
                audioPlaybackService.refreshState();
                audioPlaybackService.updateNotification();
                return result;
            }
            case 0: {
                final SoundsAudioUiState soundsAudioUiState = (SoundsAudioUiState)o;
                final int activityState = MainActivity.sharedState;
                ((MainActivity)this.owner).updateFloatingPlayBar(soundsAudioUiState);
                return result;
            }
            case 1: {
                final SoundsAudioUiState soundsAudioUiState2 = (SoundsAudioUiState)o;
                final boolean playing = soundsAudioUiState2.isPlaying();
                final Set<String> playingTracks = soundsAudioUiState2.getPlayingTracks();
                ((LikeFragment)this.owner).updatePlayingState(playingTracks, playing);
                return result;
            }
            case 2: {
                final SoundsAudioUiState soundsAudioUiState3 = (SoundsAudioUiState)o;
                final SoundTabFragment soundTabFragment = (SoundTabFragment)this.owner;
                final Iterable items = soundTabFragment.items;
                if (items != null) {
                    for (final AudioItemBean audioItemBean : (Iterable<AudioItemBean>)items) {
                        // An item is selected only while playing and listed: with tracks {"12"}
                        // and playing true, audioId 12 is selected and 13 is not; when paused,
                        // every item is cleared.
                        audioItemBean.setSelected(soundsAudioUiState3.isPlaying()
                                && soundsAudioUiState3.getPlayingTracks().contains(String.valueOf(audioItemBean.getAudioId())));
                    }
                }
                final List list = soundTabFragment.items;
                final BaseRecyclerViewAdapter adapter = soundTabFragment.adapter;
                if (adapter != null) {
                    // setItems receives the items list even when it is null, since only the
                    // adapter is null-checked.
                    adapter.setItems(list);
                }
                return result;
            }
        }
    }
}
