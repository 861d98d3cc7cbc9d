/*
 * Wraps the frequent-questions screen's LinearLayout root with its back text and RecyclerView.
 * Both inflate overloads end in bind, which finds the two views by id and passes them to the
 * constructor.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of activity_frequent_questions: the back button (iconView) and the question list.
 */
public final class ActivityFrequentQuestionsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView iconView;
    public final RecyclerView recyclerView;

    private ActivityFrequentQuestionsBinding(LinearLayout rootView, TextView iconView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.recyclerView = recyclerView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityFrequentQuestionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityFrequentQuestionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching lets it supply the root's LayoutParams; the view is
        // added by hand only when attachToParent is true, so parent must then be non-null.
        View root = inflater.inflate(R.layout.activity_frequent_questions, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityFrequentQuestionsBinding bind(View root) {
        // root must be a LinearLayout, or the cast throws.
        return new ActivityFrequentQuestionsBinding((LinearLayout) root,
                root.findViewById(R.id.iconView), root.findViewById(R.id.recyclerView));
    }
}
