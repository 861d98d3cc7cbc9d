/*
 * Builds tab titles on demand. The count and each title's text come from the fragment's
 * audioTabBeans at call time, and each getTitleView call makes a new TextView.
 */
package com.fenritia.cloudsleep.main.sounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import callbacks.BaseCallback;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.databinding.FragmentSoundsBinding;

/**
 * The sounds page's tab titles: one per category of the SoundsFragment it was created for; a tap on
 * a title turns the pager to that category.
 */
public final class SoundsFragmentCallback extends BaseCallback {
    public final SoundsFragment fragment;

    public SoundsFragmentCallback(SoundsFragment soundsFragment) {
        super();
        this.fragment = soundsFragment;
    }

    @Override
    public int getCount() {
        return fragment.getAudioTabBeans().size();
    }

    @Override
    public View getTitleView(Context context, int index) {
        TextView title = new TextView(context);
        title.setText(fragment.getAudioTabBeans().get(index).getTabName());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        // Converts 14 dp to pixels for the side padding; at density 3.0 that is 42 px.
        int padding = Math.round(14 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, 0, padding, 0);
        // A ColorStateList uses the first state set that matches, so the selected entry must come
        // before the empty set, which matches every state.
        title.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ContextCompat.getColor(context, R.color.sounds_tab_selected),
                        ContextCompat.getColor(context, R.color.sounds_tab_normal)}));
        // The captured index is used as the page number, so tabs and pager pages must be in the
        // same order.
        title.setOnClickListener(v -> ((FragmentSoundsBinding) fragment.binding).vpRealasmr.setCurrentItem(index));
        return title;
    }
}
