/*
 * Caches the question text, arrow and answer text of one FAQ row, so a list adapter can fill the
 * row and change it without repeated lookups. inflate builds the layout and passes its root to
 * bind, which finds each child by id once. getRoot hands back the row as a LinearLayout.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of item_frequent_questions: a question, its arrow and its (folded) answer.
 */
public final class ItemFrequentQuestionsBinding implements ViewBinding {
    /**
     * Unlike the child fields, the root is private, so callers reach the row only through getRoot.
     */
    private final LinearLayout rootView;

    public final TextView questionText;
    public final ImageView arrowImage;
    public final TextView answerText;

    private ItemFrequentQuestionsBinding(LinearLayout rootView, TextView questionText, ImageView arrowImage,
                                         TextView answerText) {
        this.rootView = rootView;
        this.questionText = questionText;
        this.arrowImage = arrowImage;
        this.answerText = answerText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFrequentQuestionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the returned view the row itself rather than the parent. The
        // parent only lends layout params and is attached by hand when requested.
        View root = inflater.inflate(R.layout.item_frequent_questions, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemFrequentQuestionsBinding bind(View root) {
        return new ItemFrequentQuestionsBinding((LinearLayout) root, root.findViewById(R.id.questionText),
                root.findViewById(R.id.arrowImage), root.findViewById(R.id.answerText));
    }
}
