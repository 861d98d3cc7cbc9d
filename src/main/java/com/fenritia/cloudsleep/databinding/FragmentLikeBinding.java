/*
 * Binds the saved-mixes fragment. Both inflate overloads end in bind, which finds the four
 * children by id under the root. bind passes them, with the root cast to ConstraintLayout, to the
 * private constructor, and it can also wrap a root inflated elsewhere. The root field is public
 * here, and getRoot returns it as a View.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of fragment_like: the search box with its clear button, the list of saved mixes and
 * the view shown when there are none.
 */
public final class FragmentLikeBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final EditText etSearch;
    public final TextView clearButton;
    public final RecyclerView recyclerView;
    public final TextView emptyView;

    /**
     * clearButton and emptyView are both TextViews. Their positions in bind's call must match this
     * order, or they would be swapped silently.
     */
    private FragmentLikeBinding(ConstraintLayout rootLayout, EditText etSearch, TextView clearButton,
            RecyclerView recyclerView, TextView emptyView) {
        this.rootLayout = rootLayout;
        this.etSearch = etSearch;
        this.clearButton = clearButton;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    public static FragmentLikeBinding inflate(LayoutInflater inflater) {
        // Parent-less form: no attaching and no layout params taken from a container.
        return inflate(inflater, null, false);
    }

    public static FragmentLikeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root. The optional attach is
        // done by addView just after, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_like, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentLikeBinding bind(View root) {
        return new FragmentLikeBinding((ConstraintLayout) root, root.findViewById(R.id.etSearch),
                root.findViewById(R.id.clearButton), root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.emptyView));
    }
}
