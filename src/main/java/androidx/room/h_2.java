/*
 * Parameterless callback that returns one of several values, chosen by the int a. Cases 0 to 9
 * return the result of static factories on TriggerBasedInvalidationTracker,
 * FrameworkSQLiteDatabase and three audio repository providers. Case 10 returns the Kotlin unit,
 * case 11 triggers a short vibration and then returns unit, and any other value returns a new
 * main-looper Handler. Only case 11 acts on the device; the other cases just build or fetch a
 * value.
 */
package androidx.room;

import functions.VoidCallback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import appcontext.AppContextHolder;

import runtime.KotlinUnit;

import com.google.android.exoplayer2.b_2;
import com.fenritia.cloudsleep.App;
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase;
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel;

// 按 a 选择要执行的回调
public final class h_2 implements VoidCallback {
    public final int a;

    public h_2(int i) {
        this.a = i;
    }

    @Override
    public final Object invoke() {
        // Fetched once so that cases 10 and 11 return the same unit instance.
        KotlinUnit unitValue = KotlinUnit.INSTANCE;
        switch (a) {
            case 0 -> {
                return TriggerBasedInvalidationTracker.e();
            }
            case 1 -> {
                return TriggerBasedInvalidationTracker.b();
            }
            case 2 -> {
                return TriggerBasedInvalidationTracker.a();
            }
            case 3 -> {
                return TriggerBasedInvalidationTracker.f();
            }
            case 4 -> {
                return TriggerBasedInvalidationTracker.d();
            }
            case 5 -> {
                return FrameworkSQLiteDatabase.d();
            }
            case 6 -> {
                return FrameworkSQLiteDatabase.a();
            }
            case 7 -> {
                return MixAudioInfoDatabase.SimpleMixAudioInfoModel.provideRepository();
            }
            case 8 -> {
                return SimpleMixAudioModel.provideRepository();
            }
            case 9 -> {
                return SoundingTimeRecordModel.provideRepository();
            }
            case 10 -> {
                return unitValue;
            }
            // 短振动
            case 11 -> {
                boolean enabled = App.enabled;
                Context context = AppContextHolder.context;
                // A null context, for example before the holder is filled, means no vibration, and
                // unit is still returned.
                Object systemService = context != null ? context.getSystemService("vibrator") : null;
                // This one check covers both a missing service and one of another type.
                Vibrator vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
                if (vibrator != null) {
                    // From API 26 the vibration uses whatever b_2.j() returns; older releases use
                    // the duration overload for 10 milliseconds.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(b_2.j());
                    } else {
                        vibrator.vibrate(10L);
                    }
                }
                return unitValue;
            }
            default -> {
                // Each call creates a fresh Handler bound to the main looper, so anything posted
                // through it runs on the UI thread.
                return new Handler(Looper.getMainLooper());
            }
        }
    }
}
