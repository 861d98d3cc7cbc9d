package com.fenritia.cloudsleep.service;

import com.fenritia.cloudsleep.player.MixingState;

import java.util.List;
import java.util.Map;

/**
 * One collector serves five flows. kind picks the view-model field that receives each emitted
 * value, so the cast in each case must match the flow it is attached to.
 */
public final class SharedAudioFlowCollector implements kotlinx.coroutines.flow.FlowCollector {

    public final int kind;

    public final SharedAudioViewModel viewModel;

    public SharedAudioFlowCollector(SharedAudioViewModel sharedAudioViewModel, int i) {
        this.kind = i;
        this.viewModel = sharedAudioViewModel;
    }

    @Override
    public final Object emit(Object obj, Q1.d continuation) {
        Object unit = M1.g_2.a;
        switch (this.kind) {
            case 0:
                boolean ready = ((Boolean) obj).booleanValue();
                SharedAudioViewModel sharedAudioViewModel = this.viewModel;
                sharedAudioViewModel.isReady.j(null, Boolean.valueOf(ready));
                // Service-state observation starts only when ready is true. A false value resets
                // the view model instead.
                if (ready) {
                    SharedAudioViewModel.observeServiceState(sharedAudioViewModel);
                } else {
                    SharedAudioViewModel.resetState(sharedAudioViewModel);
                }
                return unit;
            case 1:
                this.viewModel.mixingState.i((MixingState) obj);
                return unit;
            case 2:
                float volume = ((Number) obj).floatValue();
                this.viewModel.masterVolume.j(null, Float.valueOf(volume));
                return unit;
            case 3:
                List list = (List) obj;
                this.viewModel.tracks.i(list);
                list.isEmpty();
                return unit;
            // Any kind other than 0 to 3 is treated as the track-volume map.
            default:
                Map map = (Map) obj;
                this.viewModel.trackVolumes.i(map);
                return unit;
        }
    }
}
