/*
 * Binds the publish flow's confirm dialog: header, cover image, title, recipe summary and tags
 * texts, a progress bar, and close, cancel and confirm controls. inflate inflates the layout
 * detached and optionally adds it to the parent. The private constructor then looks up every child
 * by id under the cast root. Unlike most bindings here, rootView is public, so callers can reach
 * it directly as well as through getRoot.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenritia.cloudsleep.R;

/** View binding for the publish flow's confirm dialog (dialog_mix_square_publish_confirm). */
public final class DialogMixSquarePublishConfirmBinding implements ViewBinding {
  public final LinearLayout rootView;
  public final ImageView coverImage;
  public final TextView cancelButton;
  public final ImageButton closeButton;
  /**
   * confirmButton is a FrameLayout rather than a Button, so only View-level methods such as click
   * listeners and the enabled state apply to it directly.
   */
  public final FrameLayout confirmButton;
  public final TextView headerTitle;
  public final TextView confirmText;
  public final TextView titleText;
  public final TextView recipeSummaryText;
  public final TextView tagsText;
  public final ProgressBar progressBar;

  private DialogMixSquarePublishConfirmBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.coverImage = rootView.findViewById(R.id.coverImage);
    this.cancelButton = rootView.findViewById(R.id.cancelButton);
    this.closeButton = rootView.findViewById(R.id.closeButton);
    this.confirmButton = rootView.findViewById(R.id.confirmButton);
    this.headerTitle = rootView.findViewById(R.id.headerTitle);
    this.confirmText = rootView.findViewById(R.id.confirmText);
    this.titleText = rootView.findViewById(R.id.titleText);
    this.recipeSummaryText = rootView.findViewById(R.id.recipeSummaryText);
    this.tagsText = rootView.findViewById(R.id.tagsText);
    this.progressBar = rootView.findViewById(R.id.progressBar);
  }

  public static DialogMixSquarePublishConfirmBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_mix_square_publish_confirm, parent, false);
    if (attachToParent) parent.addView(root);
    return new DialogMixSquarePublishConfirmBinding((LinearLayout) root);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
