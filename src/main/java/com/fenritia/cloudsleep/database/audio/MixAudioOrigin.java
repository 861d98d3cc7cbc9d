/*
 * Two fixed origins, SCENE and CUSTOM, whose entry list is built once from values() and then
 * shared.
 */
package com.fenritia.cloudsleep.database.audio;

public enum MixAudioOrigin {
    SCENE,
    CUSTOM;

    private static final kotlin.enums.EnumEntries<MixAudioOrigin> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<MixAudioOrigin> getEntries() {
        return $ENTRIES;
    }
}
