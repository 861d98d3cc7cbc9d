/*
 * Model holding the MixAudio list that MainPageUpdater fills; destroy releases nothing.
 */
package com.fenritia.cloudsleep.main;

import com.fenritia.cloudsleep.database.audio.MixAudio;
import com.tellalor.mvp.Destroyable;

import java.util.List;

public final class LikeViewState implements Destroyable {
	public List<MixAudio> items;

	@Override
	public void destroy() {
	}
}
