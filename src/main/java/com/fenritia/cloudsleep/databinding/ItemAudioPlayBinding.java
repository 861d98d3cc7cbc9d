package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of item_audio_play: one sound of the grid (icon on its circle, glow, name). The user's
 * audio upload entry uses the same row: its button is the icon circle, its label the name, with a
 * state icon and a spinner over the circle.
 */
public final class ItemAudioPlayBinding implements ViewBinding {
    public final LinearLayout rootLayout;
    public final View glowView;
    public final FrameLayout iconBg;
    public final ImageView iconImage;
    public final TextView nameText;
    public final FrameLayout btnMusicPlay;
    public final TextView tvArtist;
    public final ImageView ivAudioState;
    public final View spinner;

    private ItemAudioPlayBinding(LinearLayout rootLayout, View glowView, FrameLayout iconBg, ImageView iconImage,
            TextView nameText, ImageView ivAudioState, View spinner) {
        this.rootLayout = rootLayout;
        this.glowView = glowView;
        this.iconBg = iconBg;
        this.iconImage = iconImage;
        this.nameText = nameText;
        this.btnMusicPlay = iconBg;
        this.tvArtist = nameText;
        this.ivAudioState = ivAudioState;
        this.spinner = spinner;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    public static ItemAudioPlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAudioPlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_audio_play, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemAudioPlayBinding bind(View root) {
        return new ItemAudioPlayBinding((LinearLayout) root, root.findViewById(R.id.glowView),
                root.findViewById(R.id.iconBg), root.findViewById(R.id.iconImage), root.findViewById(R.id.nameText),
                root.findViewById(R.id.ivAudioState), root.findViewById(R.id.spinner));
    }
}
