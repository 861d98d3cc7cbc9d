/*
 * Binds a header of four step labels under a LinearLayout root. bind finds them in the order four,
 * one, three, two and returns the binding only when all four exist; otherwise it throws naming the
 * first one missing.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewMixSquarePublishStepHeaderBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView stepFourText;

  public final TextView stepOneText;

  public final TextView stepThreeText;

  public final TextView stepTwoText;

  public ViewMixSquarePublishStepHeaderBinding(LinearLayout rootView, TextView stepFourText,
      TextView stepOneText, TextView stepThreeText, TextView stepTwoText) {
    this.rootView = rootView;
    this.stepFourText = stepFourText;
    this.stepOneText = stepOneText;
    this.stepThreeText = stepThreeText;
    this.stepTwoText = stepTwoText;
  }

  public static ViewMixSquarePublishStepHeaderBinding bind(View rootView) {
    int id;
    // id is set before each lookup, so the id left after a break is the one not found. If the
    // step-one and step-three labels are both absent, only step one is reported, since it is
    // searched first.
    missingId: {
      id = 2131362946;
      TextView stepFourText = ViewBindings.findChildViewById(rootView, id);
      if (stepFourText == null) {
        break missingId;
      }

      id = 2131362947;
      TextView stepOneText = ViewBindings.findChildViewById(rootView, id);
      if (stepOneText == null) {
        break missingId;
      }

      id = 2131362948;
      TextView stepThreeText = ViewBindings.findChildViewById(rootView, id);
      if (stepThreeText == null) {
        break missingId;
      }

      id = 2131362949;
      TextView stepTwoText = ViewBindings.findChildViewById(rootView, id);
      if (stepTwoText == null) {
        break missingId;
      }

      // The constructor takes the labels by position in the same four, one, three, two order. All
      // four are TextView, so swapping two would still compile and mislabel the steps.
      return new ViewMixSquarePublishStepHeaderBinding((LinearLayout) rootView, stepFourText,
          stepOneText, stepThreeText, stepTwoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
