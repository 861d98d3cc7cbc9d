/*
 * Binds the publish flow's draft dialog: four text buttons (dismiss, continue, delete, discard)
 * and a progress bar. inflate creates the layout detached and adds it to the parent when asked.
 * The private constructor then finds each child by id under the LinearLayout root, which is also
 * exposed as a public field.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenritia.cloudsleep.R;

/** View binding for the publish flow's draft dialog (dialog_mix_square_publish_draft). */
public final class DialogMixSquarePublishDraftBinding implements ViewBinding {
  public final LinearLayout rootView;
  public final TextView dismissButton;
  public final TextView continueButton;
  public final TextView deleteButton;
  public final TextView discardButton;
  public final ProgressBar progressBar;

  private DialogMixSquarePublishDraftBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.dismissButton = rootView.findViewById(R.id.dismissButton);
    this.continueButton = rootView.findViewById(R.id.continueButton);
    this.deleteButton = rootView.findViewById(R.id.deleteButton);
    this.discardButton = rootView.findViewById(R.id.discardButton);
    this.progressBar = rootView.findViewById(R.id.progressBar);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView throws
   * NullPointerException. A root that is not a LinearLayout fails the cast in the constructor
   * call.
   */
  public static DialogMixSquarePublishDraftBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_mix_square_publish_draft, parent, false);
    if (attachToParent) parent.addView(root);
    return new DialogMixSquarePublishDraftBinding((LinearLayout) root);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
