/*
 * Maps each IntervalStatus ordinal to a switch case number: STATE_ACTIVE to 1, STATE_IDLE to 2 and
 * STATE_PAUSE to 3.
 */
package com.tellalor.net.time;

public abstract class IntervalStatusOrdinals {
    public static final int[] $SwitchMap$com$whale$net$time$IntervalStatus;

    static {
        int[] ordinals = new int[IntervalStatus.values().length];
        // Each assignment sits in its own try, so a constant missing at run time leaves its slot
        // 0, which matches no case, instead of failing class initialization.
        try {
            ordinals[IntervalStatus.STATE_ACTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[IntervalStatus.STATE_IDLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[IntervalStatus.STATE_PAUSE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$whale$net$time$IntervalStatus = ordinals;
    }
}
