/*
 * Translates TextAnimator$AnimationType ordinals into fixed case numbers 1–3 for switch
 * statements, so branches do not depend on enum declaration order. Unlisted constants stay 0.
 */
package com.fenritia.cloudsleep.utils;

public abstract class AnimationTypeSwitchMap {
    public static final int[] $SwitchMap$com$fenritia$cloudsleep$utils$TextAnimator$AnimationType;

    static {
        int[] mapping = new int[TextAnimator$AnimationType.values().length];
        // A constant missing at runtime raises NoSuchFieldError; catching it leaves that slot 0
        // instead of failing class initialization.
        try {
            mapping[TextAnimator$AnimationType.SLIDE_UP_FADE_IN.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[TextAnimator$AnimationType.FADE_IN_ONLY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[TextAnimator$AnimationType.SCALE_FADE_IN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$fenritia$cloudsleep$utils$TextAnimator$AnimationType = mapping;
    }
}
