/*
 * Gson type token for a List of AudioItemBean, letting Gson read a JSON array into that generic
 * list.
 */
package com.fenritia.cloudsleep.main.sounds;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.AudioItemBean;

import java.util.List;

public final class SoundBeanListType extends TypeToken<List<? extends AudioItemBean>> {
}
