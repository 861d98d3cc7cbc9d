/*
 * Click listener whose onClick only reads MainActivity.sharedState into a local.
 */
package com.fenritia.cloudsleep.main;

import android.view.View;

public final class MainClickHandler implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		int activityState = MainActivity.sharedState;
	}
}
