package com.fenritia.cloudsleep.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root layout and the sound list RecyclerView. getRoot returns the layout, not the list.
 */
public final class FragmentSoundTabBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final RecyclerView soundList;

    public FragmentSoundTabBinding(ConstraintLayout rootLayout, RecyclerView soundList) {
        this.rootLayout = rootLayout;
        this.soundList = soundList;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }
}
