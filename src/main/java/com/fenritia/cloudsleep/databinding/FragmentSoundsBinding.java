/*
 * Binds the sounds fragment: a TabIndicatorView and a ViewPager2 under a LinearLayout root. Both
 * inflate overloads end in bind, which finds the two children by id and passes them to the private
 * constructor. bind can also wrap a root inflated elsewhere.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.fenritia.cloudsleep.R;

import indicator.TabIndicatorView;

/**
 * View binding of fragment_sounds: the category tabs' indicator above the pager of sound grids.
 */
public final class FragmentSoundsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TabIndicatorView indicatorSounds;
    public final ViewPager2 vpRealasmr;

    private FragmentSoundsBinding(LinearLayout rootView, TabIndicatorView indicatorSounds, ViewPager2 vpRealasmr) {
        this.rootView = rootView;
        this.indicatorSounds = indicatorSounds;
        this.vpRealasmr = vpRealasmr;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentSoundsBinding inflate(LayoutInflater inflater) {
        // No parent, so the root's layout params are not resolved against any container.
        return inflate(inflater, null, false);
    }

    public static FragmentSoundsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached and, if asked, added with addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_sounds, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentSoundsBinding bind(View root) {
        return new FragmentSoundsBinding((LinearLayout) root, root.findViewById(R.id.indicatorSounds),
                root.findViewById(R.id.vpRealasmr));
    }
}
