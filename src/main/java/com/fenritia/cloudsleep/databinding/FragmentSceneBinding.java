/*
 * Binds the scene fragment: the scene RecyclerView, two top texts, a search box, the mix name and
 * a toolbar with the countdown time, play and setting controls. Both inflate overloads route
 * through bind. bind looks up nine children by id and passes them positionally to the private
 * constructor, with the root cast to FrameLayout. bind can also wrap a root inflated elsewhere,
 * provided it is a FrameLayout.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of fragment_scene: the scene carousel with its top text, mix name and the bottom
 * toolbar (countdown, play, settings).
 */
public final class FragmentSceneBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final RecyclerView sceneList;
    public final TextView topContentFadeOnBlend;
    /**
     * visibility is a TextView found by that id. It is a separate thing from any view's own
     * visibility state.
     */
    public final TextView visibility;
    public final LinearLayout searchBox;
    public final TextView tvMixName;
    public final LinearLayout audioToggleToolbar;
    public final TextView tvCountdownTime;
    public final ImageView play;
    public final TextView setting;

    /**
     * Five parameters are TextViews and two are LinearLayouts, so bind must keep this exact order;
     * a swap compiles and silently binds the wrong view.
     */
    private FragmentSceneBinding(FrameLayout rootView, RecyclerView sceneList, TextView topContentFadeOnBlend,
            TextView visibility, LinearLayout searchBox, TextView tvMixName, LinearLayout audioToggleToolbar,
            TextView tvCountdownTime, ImageView play, TextView setting) {
        this.rootView = rootView;
        this.sceneList = sceneList;
        this.topContentFadeOnBlend = topContentFadeOnBlend;
        this.visibility = visibility;
        this.searchBox = searchBox;
        this.tvMixName = tvMixName;
        this.audioToggleToolbar = audioToggleToolbar;
        this.tvCountdownTime = tvCountdownTime;
        this.play = play;
        this.setting = setting;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentSceneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentSceneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_scene, parent, false);
        // With attachToParent true, a null parent throws NullPointerException at addView.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentSceneBinding bind(View root) {
        return new FragmentSceneBinding((FrameLayout) root, root.findViewById(R.id.sceneList),
                root.findViewById(R.id.topContentFadeOnBlend), root.findViewById(R.id.visibility),
                root.findViewById(R.id.searchBox), root.findViewById(R.id.tvMixName),
                root.findViewById(R.id.audioToggleToolbar), root.findViewById(R.id.tvCountdownTime),
                root.findViewById(R.id.play), root.findViewById(R.id.setting));
    }
}
