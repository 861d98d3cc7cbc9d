/*
 * Room converter pair that stores MixAudioOrigin by its constant name and, when reading, always
 * returns a non-null origin.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.room.TypeConverter;

/**
 * Converter per l'enum [MixAudioOrigin]. SQLite non sa gestire gli enum: li scriviamo
 * come stringa. Fallback sicuro a SCENE se il valore è corrotto/sconosciuto.
 */
public final class MixAudioConverters {
    public static final MixAudioConverters INSTANCE = new MixAudioConverters();

    private MixAudioConverters() {
    }

    @TypeConverter
    public static final String fromOrigin(MixAudioOrigin origin) {
        // A null origin is written as null, which toOrigin reads back as SCENE, so null does not
        // survive a round trip.
        return origin != null ? origin.name() : null;
    }

    @TypeConverter
    public static final MixAudioOrigin toOrigin(String value) {
        if (value == null) {
            return MixAudioOrigin.SCENE;
        }
        MixAudioOrigin result;
        try {
            // valueOf needs the exact, case-sensitive constant name; "scene" throws and falls back
            // to SCENE.
            result = MixAudioOrigin.valueOf(value);
        } catch (Throwable th) {
            result = MixAudioOrigin.SCENE;
        }
        return result != null ? result : MixAudioOrigin.SCENE;
    }
}
