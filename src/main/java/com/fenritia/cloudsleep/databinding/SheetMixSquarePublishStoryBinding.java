/*
 * Keeps the views of the story step of the publish sheet. These are a cover preview and
 * placeholder, a list of cover choices with its loading row and indicator, title and description
 * inputs each with a counter, a status line, the pick and next buttons, and the shared header.
 * inflate creates the layout, and the private constructor finds every child once by id. Callers
 * then work on the fields directly.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenritia.cloudsleep.R;

/** View binding for the publish flow's story sheet (sheet_mix_square_publish_story). */
public final class SheetMixSquarePublishStoryBinding implements ViewBinding {
  public final ScrollView rootView;
  public final ImageView coverPreview;
  public final TextView coverPlaceholder;
  public final EditText titleInput;
  public final EditText descriptionInput;
  public final TextView titleCounter;
  public final TextView descriptionCounter;
  public final TextView coverPickButton;
  public final TextView nextButton;
  public final LinearLayout coverLoadingRow;
  public final ProgressBar loadingIndicator;
  /**
   * Kept as a plain View, so only View's own members, such as visibility, can be used on it
   * without a cast.
   */
  public final View contentGroup;
  public final TextView statusText;
  public final LinearLayout coverList;
  public final ViewMixPublishSheetHeaderBinding sheetHeader;

  /**
   * Lookups search the whole tree under the ScrollView. An id missing from the layout leaves its
   * field null.
   */
  private SheetMixSquarePublishStoryBinding(ScrollView rootView) {
    this.rootView = rootView;
    this.coverPreview = rootView.findViewById(R.id.coverPreview);
    this.coverPlaceholder = rootView.findViewById(R.id.coverPlaceholder);
    this.titleInput = rootView.findViewById(R.id.titleInput);
    this.descriptionInput = rootView.findViewById(R.id.descriptionInput);
    this.titleCounter = rootView.findViewById(R.id.titleCounter);
    this.descriptionCounter = rootView.findViewById(R.id.descriptionCounter);
    this.coverPickButton = rootView.findViewById(R.id.coverPickButton);
    this.nextButton = rootView.findViewById(R.id.nextButton);
    this.coverLoadingRow = rootView.findViewById(R.id.coverLoadingRow);
    this.loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
    this.contentGroup = rootView.findViewById(R.id.contentGroup);
    this.statusText = rootView.findViewById(R.id.statusText);
    this.coverList = rootView.findViewById(R.id.coverList);
    // The header's view gets a nested binding, so its children are reached through sheetHeader.
    this.sheetHeader = ViewMixPublishSheetHeaderBinding.bind(rootView.findViewById(R.id.sheetHeader));
  }

  public static SheetMixSquarePublishStoryBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_mix_square_publish_story, parent, false);
    if (attachToParent) parent.addView(root);
    // The root must be a ScrollView, or the cast throws. parent is @Nullable, but attachToParent
    // true calls addView on it.
    return new SheetMixSquarePublishStoryBinding((ScrollView) root);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
