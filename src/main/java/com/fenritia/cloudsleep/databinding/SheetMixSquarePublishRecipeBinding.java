/*
 * Keeps the views of the recipe step of the mix-square publish sheet: a preview, a grid of audio
 * inside a pull-to-refresh layout, tabs, a count line, empty-state text, an action button and the
 * shared sheet header. This class has no bind method. inflate creates the layout, and the private
 * constructor resolves every child under the root itself.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishPreviewView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/** View binding for the publish flow's recipe sheet (sheet_mix_square_publish_recipe). */
public final class SheetMixSquarePublishRecipeBinding implements ViewBinding {
  public final LinearLayout rootView;
  public final MixSquarePublishPreviewView previewView;
  public final RecyclerView audioGrid;
  public final SmartRefreshLayout refreshLayout;
  public final TextView actionButton;
  public final TextView countText;
  public final TextView emptyStateText;
  public final LinearLayout tabContainer;
  public final ViewMixPublishSheetHeaderBinding header;

  /**
   * Every lookup happens once, here. An id missing from the layout leaves its field null.
   */
  private SheetMixSquarePublishRecipeBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.previewView = rootView.findViewById(R.id.previewView);
    this.audioGrid = rootView.findViewById(R.id.audioGrid);
    this.refreshLayout = rootView.findViewById(R.id.refreshLayout);
    this.actionButton = rootView.findViewById(R.id.actionButton);
    this.countText = rootView.findViewById(R.id.countText);
    this.emptyStateText = rootView.findViewById(R.id.emptyStateText);
    this.tabContainer = rootView.findViewById(R.id.tabContainer);
    // The header view found under R.id.header gets its own binding. Its children are therefore
    // reached through header rather than through fields of this class.
    this.header = ViewMixPublishSheetHeaderBinding.bind(rootView.findViewById(R.id.header));
  }

  public static SheetMixSquarePublishRecipeBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_mix_square_publish_recipe, parent, false);
    if (attachToParent) parent.addView(root);
    // The root must be a LinearLayout, or the cast throws. parent is @Nullable, but attachToParent
    // true calls addView on it, so that case needs a parent.
    return new SheetMixSquarePublishRecipeBinding((LinearLayout) root);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
