/*
 * Binds the sound tab fragment layout to five typed fields. inflate always inflates without
 * attaching, adds the root to the parent itself only when asked, then hands the root to bind. bind
 * casts the root to ConstraintLayout and looks up the four children by id, so a root of any other
 * type throws ClassCastException.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.fenritia.cloudsleep.R;

/**
 * Holds the root layout and the sound list RecyclerView. getRoot returns the layout, not the list.
 * The "my audio" tab also uses the list's pull-to-refresh layout and the status and message texts.
 */
public final class FragmentSoundTabBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final RecyclerView soundList;
    public final SmartRefreshLayout swipeRefresh;
    public final TextView readTxtEr;
    public final TextView readTxtStatusInfo;

    public FragmentSoundTabBinding(ConstraintLayout rootLayout, RecyclerView soundList, SmartRefreshLayout swipeRefresh,
            TextView readTxtEr, TextView readTxtStatusInfo) {
        this.rootLayout = rootLayout;
        this.soundList = soundList;
        this.swipeRefresh = swipeRefresh;
        this.readTxtEr = readTxtEr;
        this.readTxtStatusInfo = readTxtStatusInfo;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Passing attachToParent true requires a non-null parent, because the root is added with
     * parent.addView after inflation.
     */
    public static FragmentSoundTabBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_sound_tab, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentSoundTabBinding bind(View root) {
        // The findViewById results are stored as returned with no null check, so any child id
        // absent from the inflated layout leaves that field null.
        return new FragmentSoundTabBinding((ConstraintLayout) root, root.findViewById(R.id.soundList),
                root.findViewById(R.id.swipeRefresh), root.findViewById(R.id.readTxtEr),
                root.findViewById(R.id.readTxtStatusInfo));
    }
}
