/*
 * Gson type token carrying the generic type List of AudioTabBean.
 */
package com.fenritia.cloudsleep.main.sounds;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.AudioTabBean;

import java.util.List;

public final class SoundTabListType extends TypeToken<List<? extends AudioTabBean>> {
}
