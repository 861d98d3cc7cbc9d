/*
 * Table from AudioSource ordinals to case numbers: SCENE_FRAGMENT maps to 1, SOUNDS_FRAGMENTS to
 * 2, and any other source to 0.
 */
package com.fenritia.cloudsleep.service;

public abstract class AudioSourceSwitchMap {
    public static final int[] $SwitchMap$com$fenritia$cloudsleep$service$AudioConflictManager$AudioSource;

    static {
        int[] map = new int[AudioConflictManager.AudioSource.values().length];
        try {
            map[AudioConflictManager.AudioSource.SCENE_FRAGMENT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fenritia$cloudsleep$service$AudioConflictManager$AudioSource = map;
    }
}
