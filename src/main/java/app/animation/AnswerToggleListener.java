/*
 * Handles a click on one frequently asked question row. It flips the question's open flag, turns
 * the row's arrow, and animates the answer view's height and alpha either open from 0 or shut to
 * 0. Each height animator gets a HeightAnimatorListener and a HideOnEndListener of the matching
 * kind. The adapter is then told to rebind the row at the stored position.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.fenritia.cloudsleep.databinding.ItemFrequentQuestionsBinding;
import com.fenritia.cloudsleep.models.QuestionBean;
import com.fenritia.cloudsleep.requentquestion.FrequentQuestionsAdapter;

public final class AnswerToggleListener implements android.view.View.OnClickListener {
    public final QuestionBean question;
    public final ItemFrequentQuestionsBinding binding;
    public final FrequentQuestionsAdapter adapter;
    /**
     * Adapter index captured when the listener is created; notifyItemChanged later uses this
     * stored value even if the row has moved since.
     */
    public final int position;

    public AnswerToggleListener(QuestionBean questionBean,
                              ItemFrequentQuestionsBinding itemFreqQuestBinding,
                              FrequentQuestionsAdapter freqQuestAdapter,
                              int position) {
        this.question = questionBean;
        this.binding = itemFreqQuestBinding;
        this.adapter = freqQuestAdapter;
        this.position = position;
    }

    @Override
    public final void onClick(android.view.View v) {
        // When question is null the flag is left alone and every later check treats the answer as
        // closed, so the collapse branch runs.
        if (question != null) {
            question.setAnswerOpen(!question.isAnswerOpen());
        }
        // Opening turns the arrow from 0 to 90 degrees; closing turns it back from 90 to 0.
        float startRotation = (question != null && question.isAnswerOpen()) ? 0f : 90f;
        float endRotation = (question != null && question.isAnswerOpen()) ? 90f : 0f;
        ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(binding.arrowImage, "rotation", startRotation, endRotation);
        arrowAnimator.setDuration(300);
        arrowAnimator.start();

        android.view.View answerLayout = binding.answerText;

        if (question != null && question.isAnswerOpen()) {
            // measure the answer at the parent's width to find its full height
            android.view.View parentView = answerLayout.getParent() instanceof android.view.View ? (android.view.View) answerLayout.getParent() : null;
            int parentWidth = parentView != null ? parentView.getWidth() : answerLayout.getRootView().getWidth();
            // AT_MOST lets the text wrap at the parent's width, and an UNSPECIFIED height gives
            // the full unclipped height for the animation to grow toward.
            answerLayout.measure(android.view.View.MeasureSpec.makeMeasureSpec(parentWidth, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));

            int answerHeight = answerLayout.getMeasuredHeight();
            int[] heights = { 0, answerHeight };

            // Height and alpha are set to 0 before the view becomes VISIBLE, so the answer never
            // shows at full size before the first animation frame.
            ViewGroup.LayoutParams params = answerLayout.getLayoutParams();
            params.height = 0;
            answerLayout.setLayoutParams(params);
            answerLayout.setVisibility(android.view.View.VISIBLE);
            answerLayout.setAlpha(0);

            ValueAnimator animatorAnswer = ValueAnimator.ofInt(heights);
            animatorAnswer.setDuration(300);
            animatorAnswer.addUpdateListener(new HeightAnimatorListener(answerLayout, HeightAnimatorListener.Kind.EXPAND));
            animatorAnswer.addListener(new HideOnEndListener(answerLayout, HideOnEndListener.Kind.RESTORE_LAYOUT));
            animatorAnswer.start();

            answerLayout.animate().alpha(1f).setDuration(300).start();
        } else {
            int originalHeight;
            // A laid-out height is used directly. A height of 0, as for a view not yet laid out,
            // falls back to the same measuring as the expand path.
            if (answerLayout.getHeight() > 0) {
                originalHeight = answerLayout.getHeight();
            } else {
                android.view.View parentView = answerLayout.getParent() instanceof android.view.View ? (android.view.View) answerLayout.getParent() : null;
                int parentWidth = parentView != null ? parentView.getWidth() : answerLayout.getRootView().getWidth();
                answerLayout.measure(
                    android.view.View.MeasureSpec.makeMeasureSpec(parentWidth, android.view.View.MeasureSpec.AT_MOST),
                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
                );
                originalHeight = answerLayout.getMeasuredHeight();
            }

            ValueAnimator animatorAnswer = ValueAnimator.ofInt(originalHeight, 0);
            animatorAnswer.setDuration(300);
            animatorAnswer.addUpdateListener(new HeightAnimatorListener(answerLayout, HeightAnimatorListener.Kind.COLLAPSE));
            animatorAnswer.addListener(new HideOnEndListener(answerLayout, HideOnEndListener.Kind.COLLAPSE));
            animatorAnswer.start();
            // The 200 ms fade ends before the 300 ms shrink, so the text is already invisible for
            // the last part of the collapse.
            answerLayout.animate().alpha(0f).setDuration(200).start();
        }

        // Runs right after both animations start and does not wait for them to finish.
        adapter.notifyItemChanged(position);
    }
}
