package com.fenritia.cloudsleep.database.audio;

public enum MixAudioOrigin {
    SCENE,
    CUSTOM;

    /**
     * Built once from values(), so getEntries hands back the same list on every call.
     */
    private static final enums.EnumEntryList $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
