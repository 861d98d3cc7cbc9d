/*
 * Holds the settings fragment's views: seven SettingItemLinearView rows, a TextView and an
 * ImageView. Unlike most bindings here it does no lookup itself. inflate forwards to
 * FragmentSettingBindingInflater.INSTANCE, which returns the finished binding, and the constructor
 * is public and takes every view as an argument. getRoot returns the root with its
 * ConstraintLayout type rather than widened to View.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.main.setting.FragmentSettingBindingInflater;
import com.fenritia.cloudsleep.view.SettingItemLinearView;

/**
 * View binding of fragment_setting: the setting rows, the listening-time text (userName) and the
 * level avatar (userAvatar). FragmentSettingBindingInflater looks the views up.
 */
public final class FragmentSettingBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final SettingItemLinearView version;
    public final SettingItemLinearView musicSwitch;
    public final SettingItemLinearView helpFeedback;
    public final SettingItemLinearView audioPlayWay;
    public final SettingItemLinearView userDelete;
    public final SettingItemLinearView userLogout;
    public final SettingItemLinearView solmeZo;
    public final TextView userName;
    public final ImageView userAvatar;

    /**
     * Seven parameters share the SettingItemLinearView type, so callers must pass them in exactly
     * this order: version, musicSwitch, helpFeedback, audioPlayWay, userDelete, userLogout,
     * solmeZo. A swap compiles but wires the wrong row.
     */
    public FragmentSettingBinding(ConstraintLayout rootView, SettingItemLinearView version,
                                  SettingItemLinearView musicSwitch, SettingItemLinearView helpFeedback,
                                  SettingItemLinearView audioPlayWay, SettingItemLinearView userDelete,
                                  SettingItemLinearView userLogout, SettingItemLinearView solmeZo,
                                  TextView userName, ImageView userAvatar) {
        this.rootView = rootView;
        this.version = version;
        this.musicSwitch = musicSwitch;
        this.helpFeedback = helpFeedback;
        this.audioPlayWay = audioPlayWay;
        this.userDelete = userDelete;
        this.userLogout = userLogout;
        this.solmeZo = solmeZo;
        this.userName = userName;
        this.userAvatar = userAvatar;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentSettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching, and any handling of a null parent, are left wholly to
        // FragmentSettingBindingInflater; this method adds nothing of its own.
        return FragmentSettingBindingInflater.INSTANCE.invoke(inflater, parent, attachToParent);
    }
}
