/*
 * Gson type token for a map from String keys to Float values.
 */
package com.fenritia.cloudsleep.utils;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class TrackVolumesType extends TypeToken<Map<String, ? extends Float>> {
}
