/*
 * Flow collector for SceneFragment that updates its views in one of two ways, chosen by mode. Mode
 * 0 writes the countdown's remaining milliseconds into the countdown text through
 * ViewEffectsHelper. Any other mode sets the play button's image from a pair of audio UI state and
 * a flag. Emit does its work at once and returns Unit without suspending.
 */
package com.fenritia.cloudsleep.main.scene;

import android.widget.TextView;

import com.tellalor.base.BaseVBFragment;
import com.fenritia.cloudsleep.databinding.FragmentSceneBinding;
import com.fenritia.cloudsleep.service.AudioUiState;
import com.fenritia.cloudsleep.utils.CountdownManager$CountdownData;
import com.fenritia.cloudsleep.utils.ViewEffectsHelper;

import kotlin.coroutines.Continuation;

import kotlin.Pair;

import kotlinx.coroutines.flow.FlowCollector;

import runtime.KotlinUnit;

public final class SceneStateCollector implements FlowCollector {
    /**
     * Fixed per instance; the emitted value must be CountdownData for 0 and a Pair of AudioUiState
     * and Boolean otherwise, or the cast fails.
     */
    public final int mode;
    public final SceneFragment fragment;

    public SceneStateCollector(SceneFragment sceneFragment, int i) {
        this.mode = i;
        this.fragment = sceneFragment;
    }

    @Override
    public final Object emit(Object obj, Continuation coroutineContinuation) {
        switch (this.mode) {
            case 0:
                {
                    CountdownManager$CountdownData data = (CountdownManager$CountdownData) obj;
                    SceneFragment fragment = this.fragment;
                    TextView countdownText = ((FragmentSceneBinding) fragment.binding).countdownText;
                    long remainingMillis = data.getRemainingMillis();
                    ViewEffectsHelper.showRemainingTime(countdownText, remainingMillis);
                    return KotlinUnit.INSTANCE;
                }
            default:
                {
                    Pair pair = (Pair) obj;
                    AudioUiState state = (AudioUiState) pair.component1();
                    // A true flag leaves the button as it is; only a false one picks one of the
                    // two images by isPlaying.
                    if (!(Boolean) pair.component2()) {
                        boolean playing = state.isPlaying();
                        BaseVBFragment fragment = this.fragment;
                        if (playing) {
                            ((FragmentSceneBinding) fragment.binding).playButton.setImageResource(2131230983);
                        } else {
                            ((FragmentSceneBinding) fragment.binding).playButton.setImageResource(2131231061);
                        }
                    }
                    return KotlinUnit.INSTANCE;
                }
        }
    }
}
