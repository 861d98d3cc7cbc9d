/*
 * Wraps one volume row: an icon, a title, an IndicatorSeekBar and a delete icon. The only factory
 * is bind, which takes an already inflated root, casts it to LinearLayout and looks up the four
 * children by id. There is no inflate here, so the caller inflates item_audio_setting itself
 * before calling bind.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * View binding of item_audio_setting: one volume row of the mix panel.
 */
public final class ItemAudioSettingBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView audioImage;
    public final TextView audioTitle;
    public final IndicatorSeekBar audioSeekBar;
    /**
     * deleteIcon is typed as plain View, so only View methods such as click listeners or
     * visibility apply without a cast.
     */
    public final View deleteIcon;

    private ItemAudioSettingBinding(LinearLayout rootView, ImageView audioImage, TextView audioTitle,
                                    IndicatorSeekBar audioSeekBar, View deleteIcon) {
        this.rootView = rootView;
        this.audioImage = audioImage;
        this.audioTitle = audioTitle;
        this.audioSeekBar = audioSeekBar;
        this.deleteIcon = deleteIcon;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ItemAudioSettingBinding bind(View root) {
        // A root that is not a LinearLayout throws ClassCastException, and a missing id leaves its
        // field null.
        return new ItemAudioSettingBinding((LinearLayout) root, root.findViewById(R.id.audioImage),
                root.findViewById(R.id.audioTitle), root.findViewById(R.id.audioSeekBar), root.findViewById(R.id.deleteIcon));
    }
}
