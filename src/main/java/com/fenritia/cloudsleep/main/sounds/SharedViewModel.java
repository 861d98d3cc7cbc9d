/*
 * ViewModel with a single untyped MutableLiveData, holding no value until something sets or posts
 * one.
 */
package com.fenritia.cloudsleep.main.sounds;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class SharedViewModel extends ViewModel {
    public final MutableLiveData liveData = new MutableLiveData();
}
