package com.fenritia.cloudsleep.service;

import com.fenritia.cloudsleep.player.MixingState;

/**
 * Table from MixingState ordinals to case numbers: MIXING 1, PAUSED 2, STOPPED 3 and any other
 * state 0. Each entry is set in its own try, so a missing constant leaves only its slot at 0.
 */
public abstract class MixingStateSwitchMap {
    public static final int[] $SwitchMap$com$fenritia$cloudsleep$player$MixingState;

    static {
        int[] map = new int[MixingState.values().length];
        try {
            map[MixingState.MIXING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[MixingState.PAUSED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[MixingState.STOPPED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fenritia$cloudsleep$player$MixingState = map;
    }
}
