/*
 * One callback type runs one of three actions, chosen by the int a, and casts b, c and d to the
 * types that case needs. Case 0 hands the manager, driver wrapper and string to a static helper on
 * BaseRoomConnectionManager.DriverWrapper and returns its result. Every other value attaches a
 * lifecycle observer, built from the Event in c and the object in d, to the owner in b, then
 * returns the Kotlin unit. The tag must match what was stored in b, c and d, or the casts throw
 * ClassCastException.
 */
package androidx.room;

import functions.VoidCallback;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import runtime.KotlinUnit;

import com.tellalor.net.scope.AndroidScope$1$1;
import com.tellalor.net.scope.ScopeBlock;
import com.tellalor.net.time.Interval;
import com.tellalor.net.time.Interval$life$1$1$1;

// 按 a 选择要执行的回调
public final class c_2 implements VoidCallback {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    /**
     * The constructor order differs from the field order: the target goes to b and the int tag
     * goes to a.
     */
    public c_2(Object target, int i, Object first, Object second) {
        this.a = i;
        this.b = target;
        this.c = first;
        this.d = second;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0 -> {
                BaseRoomConnectionManager.DriverWrapper driverWrapper = (BaseRoomConnectionManager.DriverWrapper) c;
                return BaseRoomConnectionManager.DriverWrapper.a((BaseRoomConnectionManager) b, driverWrapper, (String) d);
            }
            // AndroidScope生命周期回调
            case 1 -> {
                LifecycleOwner lifecycleOwner = (LifecycleOwner) b;
                // Case 1 accepts a null owner or lifecycle and simply returns unit without
                // registering anything. The default branch does no such check and will throw on
                // null.
                if (lifecycleOwner != null) {
                    Lifecycle lifecycle = lifecycleOwner.getLifecycle();
                    if (lifecycle != null) {
                        lifecycle.addObserver(new AndroidScope$1$1((Lifecycle.Event) c, (ScopeBlock) d));
                    }
                }
                return KotlinUnit.INSTANCE;
            }
            // Interval生命周期回调
            default -> {
                ((LifecycleOwner) b).getLifecycle()
                        .addObserver(new Interval$life$1$1$1((Lifecycle.Event) c, (Interval) d));
                return KotlinUnit.INSTANCE;
            }
        }
    }
}
