/*
 * ViewPager2 adapter whose pages are the fragments in a list supplied from outside.
 */
package com.fenritia.cloudsleep.main.sounds;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public final class SoundPagerAdapter extends FragmentStateAdapter {
    /**
     * Must be set before the pager asks for a count; createFragment returns the stored fragment at
     * i rather than making a new one.
     */
    public ArrayList fragments;

    public SoundPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public final Fragment createFragment(int i) {
        return (BaseSoundsFragment) this.fragments.get(i);
    }

    @Override
    public final int getItemCount() {
        return this.fragments.size();
    }
}
