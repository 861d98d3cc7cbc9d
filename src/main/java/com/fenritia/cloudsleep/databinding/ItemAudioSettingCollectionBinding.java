/*
 * Holds one sound tile, an icon on a background frame with its name, under a ConstraintLayout
 * root. There is no inflate or bind, so the caller looks up the views and passes them to the
 * public constructor.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of item_audio_setting_collection: one sound of the mix being saved.
 */
public final class ItemAudioSettingCollectionBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final FrameLayout audioIconBg;
    public final ImageView audioIcon;
    public final TextView audioName;

    public ItemAudioSettingCollectionBinding(ConstraintLayout rootView, FrameLayout audioIconBg, ImageView audioIcon,
                                             TextView audioName) {
        this.rootView = rootView;
        this.audioIconBg = audioIconBg;
        this.audioIcon = audioIcon;
        this.audioName = audioName;
    }

    /**
     * Returns the ConstraintLayout root widened to View.
     */
    @Override
    public View getRoot() {
        return rootView;
    }
}
