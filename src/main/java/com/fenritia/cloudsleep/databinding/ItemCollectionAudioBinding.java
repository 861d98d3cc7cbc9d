/*
 * Keeps direct references to the views of one saved-mix row, so an adapter can fill the row
 * without searching the view tree each time. The static inflate methods create the layout and pass
 * its root to bind. bind looks up each child by id once and hands them all to the private
 * constructor. getRoot returns the outer FrameLayout, which is the view a list adds as the row.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.view.DampingSwipeRevealLayout;

/**
 * View binding of item_collection_audio: one saved mix as a swipe row, the delete action behind the
 * card (name, origin, playing wave, descriptions and sound icons).
 */
public final class ItemCollectionAudioBinding implements ViewBinding {
    /**
     * The layout's root. bind casts the view it is given to FrameLayout, so a root of any other
     * type throws ClassCastException there.
     */
    public final FrameLayout rootLayout;
    public final DampingSwipeRevealLayout swipeLayout;
    public final TextView clickView;
    public final ConstraintLayout background;
    public final TextView nameText;
    public final ImageView gifView;
    public final TextView originText;
    public final LinearLayout descriptionContainer;
    public final LinearLayout audioContainer;
    public final View touchView;

    private ItemCollectionAudioBinding(FrameLayout rootLayout, DampingSwipeRevealLayout swipeLayout, TextView clickView,
            ConstraintLayout background, TextView nameText, ImageView gifView, TextView originText,
            LinearLayout descriptionContainer, LinearLayout audioContainer, View touchView) {
        this.rootLayout = rootLayout;
        this.swipeLayout = swipeLayout;
        this.clickView = clickView;
        this.background = background;
        this.nameText = nameText;
        this.gifView = gifView;
        this.originText = originText;
        this.descriptionContainer = descriptionContainer;
        this.audioContainer = audioContainer;
        this.touchView = touchView;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    /**
     * With a null parent, the inflater has no container to build layout params from. The root's
     * layout_ attributes therefore take effect only once the row is added to a parent.
     */
    public static ItemCollectionAudioBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemCollectionAudioBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here makes inflate return the layout's own root instead of the parent,
        // while the parent still supplies the layout params. The root is then added by hand when
        // asked. A true attachToParent requires a non-null parent, because addView is called on
        // it.
        View root = inflater.inflate(R.layout.item_collection_audio, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Each id is searched for anywhere under root, including root itself. An id that is absent
     * from the layout leaves its field null; the failure then shows up where the field is used,
     * not here.
     */
    public static ItemCollectionAudioBinding bind(View root) {
        return new ItemCollectionAudioBinding((FrameLayout) root, root.findViewById(R.id.swipeLayout),
                root.findViewById(R.id.clickView), root.findViewById(R.id.background), root.findViewById(R.id.nameText),
                root.findViewById(R.id.gifView), root.findViewById(R.id.originText),
                root.findViewById(R.id.descriptionContainer), root.findViewById(R.id.audioContainer),
                root.findViewById(R.id.touchView));
    }
}
