/*
 * Receives values from one of five flows and writes each into the matching state holder on
 * SharedAudioViewModel. The constructor's kind picks the flow type and target, so one collector
 * instance serves exactly one flow. Every branch returns Unit without suspending.
 */
package com.fenritia.cloudsleep.service;

import com.fenritia.cloudsleep.player.MixingState;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import runtime.KotlinUnit;

public final class SharedAudioFlowCollector implements kotlinx.coroutines.flow.FlowCollector {

    /**
     * 0 means service connection, 1 mixing state, 2 master volume, 3 active track list; any other
     * value is treated as the playing-track map.
     */
    public final int kind;

    public final SharedAudioViewModel viewModel;

    public SharedAudioFlowCollector(SharedAudioViewModel sharedAudioViewModel, int i) {
        this.kind = i;
        this.viewModel = sharedAudioViewModel;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        Object unit = KotlinUnit.INSTANCE;
        switch (this.kind) {
            case 0:
                boolean ready = ((Boolean) obj).booleanValue();
                SharedAudioViewModel sharedAudioViewModel = this.viewModel;
                sharedAudioViewModel._serviceConnected.setValue(Boolean.valueOf(ready));
                // On connect, observeServiceState starts watching the service; on disconnect,
                // resetState clears the view model.
                if (ready) {
                    SharedAudioViewModel.Companion.observeServiceState(sharedAudioViewModel);
                } else {
                    sharedAudioViewModel.resetState();
                }
                return unit;
            case 1:
                this.viewModel._mixingState.setValue((MixingState) obj);
                return unit;
            case 2:
                // Any Number is accepted and narrowed to float.
                float volume = ((Number) obj).floatValue();
                this.viewModel._masterVolume.setValue(Float.valueOf(volume));
                return unit;
            case 3:
                List list = (List) obj;
                this.viewModel._activeTracksCount.setValue(list);
                list.isEmpty();
                return unit;
            default:
                // Any kind outside 0–3 lands here, so the cast to Map fails if a different flow is
                // wired with such a kind.
                Map map = (Map) obj;
                this.viewModel._playingTracksCount.setValue(map);
                return unit;
        }
    }
}
