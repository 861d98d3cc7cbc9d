/*
 * Unchecked exception with a fixed message, thrown to signal that the user-audio account changed.
 */
package com.fenritia.cloudsleep.useraudio.data;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class StaleUserAudioAccountException extends IllegalStateException {
    public static final int $stable = 8;

    public StaleUserAudioAccountException() {
        super("user-audio account changed");
    }
}
