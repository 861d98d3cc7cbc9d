/*
 * Binds the report sheet: a RadioGroup of reasons plus cancel and submit buttons. inflate is the
 * only factory, and it always inflates without a parent, so the root gets no container layout
 * params and the caller must place it.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding for the mix square's report sheet (dialog_mix_square_report). */
public final class DialogMixSquareReportBinding implements ViewBinding {
  public final LinearLayout rootView;
  public final RadioGroup reasonGroup;
  public final TextView cancelButton;
  public final TextView submitButton;

  private DialogMixSquareReportBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // The chosen reason is read through RadioGroup, whose getCheckedRadioButtonId returns -1 while
    // nothing is checked.
    this.reasonGroup = rootView.findViewById(R.id.reasonGroup);
    this.cancelButton = rootView.findViewById(R.id.cancelButton);
    this.submitButton = rootView.findViewById(R.id.submitButton);
  }

  public static DialogMixSquareReportBinding inflate(LayoutInflater inflater) {
    return new DialogMixSquareReportBinding((LinearLayout) inflater.inflate(R.layout.dialog_mix_square_report, null, false));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
