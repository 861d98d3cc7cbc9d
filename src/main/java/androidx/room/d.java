/*
 * Callback that runs one of three static InvalidationTracker routines on the tracker in b, chosen
 * by a, and returns that routine's result.
 */
package androidx.room;

import functions.VoidCallback;

// 数据库实例跟踪器任务
public final class d implements VoidCallback {
    public final int a;
    public final InvalidationTracker b;

    public d(InvalidationTracker invalidationTracker, int i) {
        this.a = i;
        this.b = invalidationTracker;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0 -> {
                return InvalidationTracker.c(b);
            }
            case 1 -> {
                return InvalidationTracker.a(b);
            }
            // Any value other than 0 or 1, negatives included, lands here.
            default -> {
                return InvalidationTracker.b(b);
            }
        }
    }
}
