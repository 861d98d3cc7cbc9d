/*
 * Click handler for one row of the liked-audio list. It looks up the MixAudio at the stored
 * position and passes it, with that position, to the adapter's onItemClick listener when one is
 * set. It then gives a 10 ms vibration.
 */
package com.fenritia.cloudsleep.main.like;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import appcontext.AppContextHolder;

import com.tellalor.base.BaseRecyclerViewAdapter;
import com.fenritia.cloudsleep.App;
import com.fenritia.cloudsleep.database.audio.MixAudio;

import kotlin.jvm.functions.Function2;
import functions.VoidCallback;

import java.util.List;

import runtime.KotlinUnit;

public final class LikeItemClickAction implements VoidCallback {
    public final CollectionAudioAdapter adapter;
    /**
     * Fixed when the action is built, so items.get throws if the list has since shrunk below
     * position + 1.
     */
    public final int position;

    public LikeItemClickAction(CollectionAudioAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        BaseRecyclerViewAdapter baseAdapter = this.adapter;
        List items = baseAdapter.items;
        int position = this.position;
        MixAudio audio = (MixAudio) items.get(position);
        Function2 listener = baseAdapter.onItemClick;
        if (listener != null) {
            listener.invoke(audio, position);
        }
        boolean initialized = App.initialized;
        Context context = AppContextHolder.context;
        Vibrator vibrator = null;
        Object systemService;
        if (context != null) {
            // With no application context there is no service, so the tap still reaches the
            // listener but does not vibrate.
            systemService = context.getSystemService("vibrator");
        } else {
            systemService = null;
        }
        if (systemService instanceof Vibrator) {
            vibrator = (Vibrator) systemService;
        }
        // short haptic feedback for the click
        if (vibrator != null) {
            // VibrationEffect exists from API 26, so older devices fall back to the plain duration
            // overload with the same 10 ms.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(10L);
            }
        }
        return KotlinUnit.INSTANCE;
    }
}
