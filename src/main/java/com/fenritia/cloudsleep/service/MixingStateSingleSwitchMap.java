/*
 * Table from MixingState ordinals to case numbers: MIXING gives 1 and every other state 0, so a
 * switch on it only tells MIXING apart.
 */
package com.fenritia.cloudsleep.service;

import com.fenritia.cloudsleep.player.MixingState;

public abstract class MixingStateSingleSwitchMap {
    public static final int[] $SwitchMap$com$fenritia$cloudsleep$player$MixingState;

    static {
        int[] map = new int[MixingState.values().length];
        try {
            map[MixingState.MIXING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fenritia$cloudsleep$player$MixingState = map;
    }
}
