/*
 * Connects the mix detail screen's views to code through two groups of public fields: final fields
 * taken from a forty-argument constructor, and mutable fields that bind assigns afterwards.
 * inflate turns activity_mix_square_detail into a view tree and passes it to bind, which looks
 * each view up by id. bind fills eleven of the final fields and all twenty-three mutable ones. The
 * other twenty-nine final fields receive literal nulls there, so callers must check them before
 * use.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareDetailPlaybackView;
import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareFlowLayout;
import com.fenritia.cloudsleep.view.visual.AppBackButton;
import com.fenritia.cloudsleep.view.visual.MixActionView;
import com.fenritia.cloudsleep.view.visual.MixEmptyStateView;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

public final class ActivityMixSquareDetailBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final TextView authorText;

  public final FrameLayout coverContainer;

  public final View coverScrim;

  public final LinearLayout headerContent;

  public final ImageView coverImage;

  public final FrameLayout headerLayout;

  public final BlurView headerBlurView;

  public final TextView descriptionText;

  public final LinearLayout descriptionRow;

  public final TextView durationText;

  public final AppBackButton backButton;

  public final TextView nameText;

  public final TextView playCountText;

  public final BlurTarget blurTarget;

  public final View bottomSpacer;

  public final NestedScrollView contentScroll;

  public final FrameLayout emptyStateContainer;

  public final MixEmptyStateView emptyStateView;

  public final MixActionView favoriteAction;

  public final View headerDivider;

  public final LinearLayout metaRow;

  public final View actionDivider;

  public final ImageView actionPlayToggleImage;

  public final View progressMask;

  public final FrameLayout progressContainer;

  public final BlurView toolbarBlurView;

  public final ProgressBar progressBar;

  public final MixActionView publishAction;

  public final MixSquareFlowLayout recipeFlowLayout;

  public final TextView recipeTitleText;

  public final MixSquareDetailPlaybackView playbackView;

  public final TextView sectionTitleText;

  public final LinearLayout sectionHeaderRow;

  public final TextView shareText;

  public final MixActionView shareAction;

  public final MixSquareFlowLayout tagFlowLayout;

  public final View titleDivider;

  public final TextView titleText;

  public final LinearLayout toolbarRow;

  /**
   * Stores each argument in the same-named field without checks. With forty positional parameters,
   * many of the same type, the order at each call site decides which view lands in which field.
   */
  public ActivityMixSquareDetailBinding(FrameLayout rootView, TextView authorText,
      FrameLayout coverContainer, View coverScrim, LinearLayout headerContent,
      ImageView coverImage, FrameLayout headerLayout, BlurView headerBlurView,
      TextView descriptionText, LinearLayout descriptionRow, TextView durationText,
      AppBackButton backButton, TextView nameText, TextView playCountText,
      BlurTarget blurTarget, View bottomSpacer, NestedScrollView contentScroll,
      FrameLayout emptyStateContainer, MixEmptyStateView emptyStateView,
      MixActionView favoriteAction, View headerDivider, LinearLayout metaRow,
      View actionDivider, ImageView actionPlayToggleImage, View progressMask,
      FrameLayout progressContainer, BlurView toolbarBlurView, ProgressBar progressBar,
      MixActionView publishAction, MixSquareFlowLayout recipeFlowLayout,
      TextView recipeTitleText, MixSquareDetailPlaybackView playbackView,
      TextView sectionTitleText, LinearLayout sectionHeaderRow, TextView shareText,
      MixActionView shareAction, MixSquareFlowLayout tagFlowLayout, View titleDivider,
      TextView titleText, LinearLayout toolbarRow) {
    this.rootView = rootView;
    this.authorText = authorText;
    this.coverContainer = coverContainer;
    this.coverScrim = coverScrim;
    this.headerContent = headerContent;
    this.coverImage = coverImage;
    this.headerLayout = headerLayout;
    this.headerBlurView = headerBlurView;
    this.descriptionText = descriptionText;
    this.descriptionRow = descriptionRow;
    this.durationText = durationText;
    this.backButton = backButton;
    this.nameText = nameText;
    this.playCountText = playCountText;
    this.blurTarget = blurTarget;
    this.bottomSpacer = bottomSpacer;
    this.contentScroll = contentScroll;
    this.emptyStateContainer = emptyStateContainer;
    this.emptyStateView = emptyStateView;
    this.favoriteAction = favoriteAction;
    this.headerDivider = headerDivider;
    this.metaRow = metaRow;
    this.actionDivider = actionDivider;
    this.actionPlayToggleImage = actionPlayToggleImage;
    this.progressMask = progressMask;
    this.progressContainer = progressContainer;
    this.toolbarBlurView = toolbarBlurView;
    this.progressBar = progressBar;
    this.publishAction = publishAction;
    this.recipeFlowLayout = recipeFlowLayout;
    this.recipeTitleText = recipeTitleText;
    this.playbackView = playbackView;
    this.sectionTitleText = sectionTitleText;
    this.sectionHeaderRow = sectionHeaderRow;
    this.shareText = shareText;
    this.shareAction = shareAction;
    this.tagFlowLayout = tagFlowLayout;
    this.titleDivider = titleDivider;
    this.titleText = titleText;
    this.toolbarRow = toolbarRow;
  }

  /** The views of this version's layout (activity_mix_square_detail), found by {@link #bind}. */
  public ProgressBar loadingProgress;
  /**
   * These fields are not final, so any code holding the binding can reassign them; bind sets each
   * one once, right after construction.
   */
  public MixActionView tertiaryActionView, primaryActionView, secondaryActionView;
  public LinearLayout headerRow, infoRow, authorCapsule, authorMetadata, recipeList;
  public BlurView footerBlurView, authorCapsuleBlur;
  public ImageView authorAvatar;
  public TextView authorName, authorLevel, officialBadge, accessText, publishedAtText, recipeCountText;
  /**
   * Typed as ViewGroup, so the lookup accepts any ViewGroup subclass under that id.
   */
  public ViewGroup tagFlow;
  /**
   * Typed only as View, so callers must cast them to use anything beyond View methods.
   */
  public View coverPlaceholder, backgroundGradient, topGradient, bottomScrim;

  /**
   * Inflates without a parent and with attachToRoot false, so the root comes back unattached. Its
   * layout_ attributes have no LayoutParams to apply to until a container adds it, and the caller
   * must add it or set it as content for it to appear.
   */
  public static ActivityMixSquareDetailBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_mix_square_detail, null, false));
  }

  /** The layout's views; those of the other version that it does not hold stay null. */
  public static ActivityMixSquareDetailBinding bind(View root) {
    // Position matters here. The non-null arguments land in rootView, coverImage, descriptionText,
    // backButton, playCountText, blurTarget, contentScroll, emptyStateView, recipeFlowLayout,
    // recipeTitleText and playbackView, and each literal null fills the field at its place. Each
    // findViewById result is cast to its parameter type, so a view with a matching id but a
    // different class throws ClassCastException, while an absent id simply yields null. A root
    // that is not a FrameLayout also throws ClassCastException, and a null root throws
    // NullPointerException at the first findViewById.
    ActivityMixSquareDetailBinding b = new ActivityMixSquareDetailBinding((FrameLayout) root, null, null, null, null,
        root.findViewById(R.id.coverImage), null, null, root.findViewById(R.id.descriptionText), null, null,
        root.findViewById(R.id.backButton), null, root.findViewById(R.id.playCountText),
        root.findViewById(R.id.blurTarget), null, root.findViewById(R.id.contentScroll), null,
        root.findViewById(R.id.emptyStateView), null, null, null, null, null, null, null, null, null, null,
        root.findViewById(R.id.recipeFlowLayout), root.findViewById(R.id.recipeTitleText),
        root.findViewById(R.id.playbackView), null, null, null, null, null, null, null, null);
    // These are assigned after construction because the constructor has no parameters for them.
    // The same rule holds here: an id absent from the layout leaves its field null.
    b.loadingProgress = root.findViewById(R.id.loadingProgress);
    b.tertiaryActionView = root.findViewById(R.id.tertiaryActionView);
    b.primaryActionView = root.findViewById(R.id.primaryActionView);
    b.secondaryActionView = root.findViewById(R.id.secondaryActionView);
    b.headerRow = root.findViewById(R.id.headerRow);
    b.infoRow = root.findViewById(R.id.infoRow);
    b.authorCapsule = root.findViewById(R.id.authorCapsule);
    b.authorMetadata = root.findViewById(R.id.authorMetadata);
    b.recipeList = root.findViewById(R.id.recipeList);
    b.footerBlurView = root.findViewById(R.id.footerBlurView);
    b.authorCapsuleBlur = root.findViewById(R.id.authorCapsuleBlur);
    b.authorAvatar = root.findViewById(R.id.authorAvatar);
    b.authorName = root.findViewById(R.id.authorName);
    b.authorLevel = root.findViewById(R.id.authorLevel);
    b.officialBadge = root.findViewById(R.id.officialBadge);
    b.accessText = root.findViewById(R.id.accessText);
    b.publishedAtText = root.findViewById(R.id.publishedAtText);
    b.recipeCountText = root.findViewById(R.id.recipeCountText);
    b.tagFlow = root.findViewById(R.id.tagFlow);
    b.coverPlaceholder = root.findViewById(R.id.coverPlaceholder);
    b.backgroundGradient = root.findViewById(R.id.backgroundGradient);
    b.topGradient = root.findViewById(R.id.topGradient);
    b.bottomScrim = root.findViewById(R.id.bottomScrim);
    // Returned even when some lookups found nothing; bind does not throw for a missing view.
    return b;
  }

  /**
   * Returns rootView, which bind sets to the root it was given.
   */
  @Override
  public View getRoot() {
    return rootView;
  }
}
