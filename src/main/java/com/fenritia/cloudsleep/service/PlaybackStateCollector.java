/*
 * Flow collector with three jobs, chosen by mode. Modes 0 and 1 belong to AudioPlaybackService:
 * they copy a mixer's state, or its track list and volumes, into per-key state flows kept in the
 * service's maps, creating each flow on first use. Both then refresh the service's playback state
 * and notification. Mode 2 shows the countdown time in the main activity's floating view. Every
 * branch finishes at once and returns Unit.
 */
package com.fenritia.cloudsleep.service;

import android.content.ContextWrapper;
import android.widget.TextView;

import collections.CollectionUtil;

import com.fenritia.cloudsleep.databinding.ActivityMainBinding;
import com.fenritia.cloudsleep.models.AudioItemBean;
import com.fenritia.cloudsleep.player.MixedTrack;
import com.fenritia.cloudsleep.player.MixingState;
import com.fenritia.cloudsleep.utils.CountdownManager$CountdownData;
import com.fenritia.cloudsleep.utils.ViewEffectsHelper;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

import runtime.KotlinUnit;

public final class PlaybackStateCollector implements FlowCollector {
    public final int mode;
    public final ContextWrapper owner;
    /**
     * Holds the String map key for modes 0 and 1 and the ActivityMainBinding for mode 2; owner is
     * only read in modes 0 and 1.
     */
    public final Object source;

    public PlaybackStateCollector(ContextWrapper contextWrapper, Object obj, int i) {
        this.mode = i;
        this.owner = contextWrapper;
        this.source = obj;
    }

    @Override
    public final Object emit(Object obj, Continuation coroutineContinuation) {
        switch (this.mode) {
            case 0:
                {
                    MixingState state = (MixingState) obj;
                    AudioPlaybackService service = (AudioPlaybackService) this.owner;
                    LinkedHashMap mixingStates = service.mixingStates;
                    String key = (String) this.source;
                    Object stateFlow = mixingStates.get(key);
                    // The first state for a key creates a flow that starts at STOPPED and stores
                    // it, then overwrites it with the emitted state.
                    if (stateFlow == null) {
                        stateFlow = StateFlowKt.MutableStateFlow(MixingState.STOPPED);
                        mixingStates.put(key, stateFlow);
                    }
                    ((StateFlowImpl) stateFlow).i(state);
                    service.updatePlaybackState();
                    service.updateNotification();
                    return KotlinUnit.INSTANCE;
                }
            case 1:
                {
                    Iterable tracks = (List) obj;
                    ArrayList beans = new ArrayList<>(CollectionUtil.sizeOrDefault(tracks));
                    for (MixedTrack track : (Iterable<MixedTrack>) tracks) {
                        // Each track becomes a fresh bean whose audio id and name both come from
                        // the track id, and whose app uri is the track's asset path.
                        AudioItemBean bean = new AudioItemBean(null, null, null, null, null, 0, 0, false, null, 511,
                                null);
                        // Track ids must be decimal integers such as "12"; any other id throws
                        // NumberFormatException and ends this emit before any flow is touched.
                        bean.setAudioId(Integer.parseInt(track.getTrackId()));
                        bean.setName(track.getTrackId());
                        bean.setAppUri(track.getAssetPath());
                        beans.add(bean);
                    }
                    int capacity = MapsKt.mapCapacity(CollectionUtil.sizeOrDefault(tracks));
                    // Any computed capacity under 16 is raised to 16, so a small mix starts with
                    // the default table size.
                    int initialCapacity = capacity < 16 ? 16 : capacity;
                    Map volumes = new LinkedHashMap<>(initialCapacity);
                    for (MixedTrack track : (Iterable<MixedTrack>) tracks) {
                        String trackId = track.getTrackId();
                        float volume = track.getVolume();
                        Float boxedVolume = new Float(volume);
                        Pair pair = new Pair<>(trackId, boxedVolume);
                        // Keyed by track id, so when two tracks share an id the later volume wins,
                        // while the bean list above keeps both.
                        volumes.put(pair.getFirst(), pair.getSecond());
                    }
                    AudioPlaybackService service = (AudioPlaybackService) this.owner;
                    LinkedHashMap trackLists = service.trackLists;
                    String key = (String) this.source;
                    Object listFlow = trackLists.get(key);
                    // As in mode 0, a missing flow is created empty and stored before the new bean
                    // list and volume map are set.
                    if (listFlow == null) {
                        listFlow = StateFlowKt.MutableStateFlow(EmptyList.INSTANCE);
                        trackLists.put(key, listFlow);
                    }
                    ((StateFlowImpl) listFlow).j(null, beans);
                    LinkedHashMap trackVolumes = service.trackVolumes;
                    Object volumeFlow = trackVolumes.get(key);
                    if (volumeFlow == null) {
                        volumeFlow = StateFlowKt.MutableStateFlow(MapsKt.emptyMap());
                        trackVolumes.put(key, volumeFlow);
                    }
                    ((StateFlowImpl) volumeFlow).j(null, volumes);
                    service.updatePlaybackState();
                    service.updateNotification();
                    return KotlinUnit.INSTANCE;
                }
            default:
                {
                    CountdownManager$CountdownData data = (CountdownManager$CountdownData) obj;
                    // In this mode source is the main activity's binding, and the text shown comes
                    // from the countdown's remaining milliseconds.
                    TextView floatingCounterDownTime = ((ActivityMainBinding) this.source).floatingView.getFloatingCounterDownTime();
                    long remainingMillis = data.getRemainingMillis();
                    ViewEffectsHelper.showRemainingTime(floatingCounterDownTime, remainingMillis);
                    return KotlinUnit.INSTANCE;
                }
        }
    }
}
