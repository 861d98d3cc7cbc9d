/*
 * Gson type token for a map from String keys to AudioFrequencyMode values.
 */
package com.fenritia.cloudsleep.utils;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.AudioFrequencyMode;

import java.util.Map;

public final class TrackFrequencyModesType extends TypeToken<Map<String, ? extends AudioFrequencyMode>> {
}
