/*
 * A Function1 whose kind selects one of two jobs, both returning Unit. Kind 0 takes a tab index,
 * shows the matching MainActivity fragment, then adjusts the blur view and tab overlay in the
 * ActivityMainBinding passed as target. Every other kind takes a liked-audio list, passes it with
 * the target list to the presenter's like manager through fillUniqueMixBeanLists, and stores the
 * assignOrigins result on the LikeViewState model. It then asks the attached MainActivity to
 * refresh its like fragment.
 */
package com.fenritia.cloudsleep.main;

import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenritia.cloudsleep.databinding.ActivityMainBinding;
import com.fenritia.cloudsleep.main.like.LikePresenter;
import com.fenritia.cloudsleep.main.like.OfficialMixAudioCache;

import app.mvp.contract.MvpPresenterContract;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

public final class MainPageUpdater implements Function1 {
	public final int kind;
	public final Object owner;
	public final Object target;

	public MainPageUpdater(final int kind, final Object owner, final Object target) {
		this.kind = kind;
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final Object invoke(final Object o) {
		final Unit result = Unit.INSTANCE;
		List likedList = null;
		final Object target = this.target;
		final Object owner = this.owner;
		switch (this.kind) {
			default: {
				// The incoming list may be null; when there is no like manager it is ignored
				// entirely and the model receives an empty list.
				final List list = (List)o;
				final MainPresenter mainPresenter = (MainPresenter)owner;
				if (mainPresenter.getLikeManager() != null) {
					// A null list becomes a fresh ArrayList, so fillUniqueMixBeanLists and
					// assignOrigins get a non-null list.
					if (list == null) {
						likedList = new ArrayList();
					}
					else {
						likedList = list;
					}
					mainPresenter.getLikeManager().fillUniqueMixBeanLists((List)target, likedList);
				}
				final int cacheState = OfficialMixAudioCache.sharedState;
				final List assignOrigins = OfficialMixAudioCache.assignOrigins((List)((likedList == null) ? EmptyList.INSTANCE : likedList));
				((LikeViewState)mainPresenter.getModel()).items = assignOrigins;
				final MvpPresenterContract mvpPresenterContract = (MvpPresenterContract)mainPresenter.getView();
				// When the presenter has no view the refresh is skipped, but the model still holds
				// the new items.
				if (mvpPresenterContract != null) {
					((MainActivity)mvpPresenterContract).refreshLikeFragment();
				}
				return result;
			}
			case 0: {
				final int intValue = (int)o;
				final MainActivity mainActivity = (MainActivity)owner;
				// Index 0 shows the scene fragment, 1 like, 2 sounds and 3 setting; any other
				// index shows nothing but still updates the blur and overlay below.
				if (intValue != 0) {
					if (intValue != 1) {
						if (intValue != 2) {
							if (intValue != 3) {
								final int activityState = MainActivity.sharedState;
							}
							else {
								mainActivity.showFragment((Fragment)mainActivity.fragments.get(3), "setting");
							}
						}
						else {
							mainActivity.showFragment((Fragment)mainActivity.fragments.get(2), "sounds");
						}
					}
					else {
						mainActivity.showFragment((Fragment)mainActivity.fragments.get(1), "like");
					}
				}
				else {
					mainActivity.showFragment((Fragment)mainActivity.fragments.get(0), "scene");
				}
				final ActivityMainBinding activityMainBinding = (ActivityMainBinding)target;
				// Only the first tab gets a live blur of blurTarget at radius 5; other tabs
				// disable the blur on API 31 and up, or clear its background and foreground on
				// older releases.
				if (intValue == 0) {
					activityMainBinding.blurView.setupWith(activityMainBinding.blurTarget).setBlurEnabled(true).setBlurRadius(5.0f);
				}
				else {
					final BlurView blurView = activityMainBinding.blurView;
					if (Build.VERSION.SDK_INT >= 31) {
						blurView.setBlurEnabled(false);
					}
					else {
						blurView.setBackground(null);
						blurView.setForeground(null);
					}
				}
				final View view = activityMainBinding.tabOverlay;
				// Example: index 2 makes the overlay visible, while index 0 or 3 removes it from
				// layout with GONE.
				if (intValue == 1 || intValue == 2) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				return result;
			}
		}
	}
}
