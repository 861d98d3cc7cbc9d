/*
 * ViewModel that holds a batch id and its audio items across configuration changes.
 */
package com.fenritia.cloudsleep.useraudio.ui;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.lifecycle.ViewModel;

import java.util.List;

import kotlin.collections.EmptyList;

@StabilityInferred(parameters = 0)
public final class UserAudioBatchProgressModel extends ViewModel {
    public String batchId;
    /**
     * Starts as Kotlin's empty list, not null.
     */
    public List audioItems = EmptyList.INSTANCE;
}
