package com.fenritia.cloudsleep.main;

import com.tellalor.mvp.Destroyable;

import java.util.List;

public final class LikeViewState implements Destroyable {
	/**
	 * Set by MainPageUpdater. destroy leaves it untouched.
	 */
	public List items;

	@Override
	public void destroy() {
	}
}
