/*
 * Gson type token that gives Gson the List of AudioItemBean type at runtime.
 */
package com.fenritia.cloudsleep.widget;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.AudioItemBean;

import java.util.List;

public final class WidgetAudioItemListType extends TypeToken<List<? extends AudioItemBean>> {
}
