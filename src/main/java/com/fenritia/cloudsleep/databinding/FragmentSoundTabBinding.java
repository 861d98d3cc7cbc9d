package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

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

    public static FragmentSoundTabBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.fragment_sound_tab, parent, attachToParent));
    }

    public static FragmentSoundTabBinding bind(View root) {
        return new FragmentSoundTabBinding((ConstraintLayout) root, root.findViewById(R.id.soundList));
    }
}
