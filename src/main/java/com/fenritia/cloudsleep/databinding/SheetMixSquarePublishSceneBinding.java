/*
 * Keeps the views of the scene step of the publish sheet: a grid of tags with a retry button and a
 * selected-count line, a free-text scene input, a confirm button and the shared header. inflate
 * creates the scrollable layout, and the private constructor resolves every child once by id under
 * that root.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenritia.cloudsleep.R;

/** View binding for the publish flow's scene sheet (sheet_mix_square_publish_scene). */
public final class SheetMixSquarePublishSceneBinding implements ViewBinding {
  public final ScrollView rootView;
  public final EditText customSceneInput;
  public final TextView confirmButton;
  public final GridLayout tagGrid;
  public final TextView selectedCountText;
  public final TextView tagRetryButton;
  public final ViewMixPublishSheetHeaderBinding sheetHeader;

  private SheetMixSquarePublishSceneBinding(ScrollView rootView) {
    this.rootView = rootView;
    this.customSceneInput = rootView.findViewById(R.id.customSceneInput);
    this.confirmButton = rootView.findViewById(R.id.confirmButton);
    this.tagGrid = rootView.findViewById(R.id.tagGrid);
    this.selectedCountText = rootView.findViewById(R.id.selectedCountText);
    this.tagRetryButton = rootView.findViewById(R.id.tagRetryButton);
    // The header view is wrapped in its own binding, so code reaches its children as fields of
    // sheetHeader.
    this.sheetHeader = ViewMixPublishSheetHeaderBinding.bind(rootView.findViewById(R.id.sheetHeader));
  }

  public static SheetMixSquarePublishSceneBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_mix_square_publish_scene, parent, false);
    if (attachToParent) parent.addView(root);
    // The root is cast to ScrollView and attached by hand, so the binding wraps the layout root,
    // never the parent. A true attachToParent needs a non-null parent.
    return new SheetMixSquarePublishSceneBinding((ScrollView) root);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
