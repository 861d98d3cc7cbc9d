/*
 * Exposes no child views, and getRoot yields null instead of a layout.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ItemMainPageBackgroundBinding implements ViewBinding {
    @Override
    public View getRoot() {
        return null;
    }
}
