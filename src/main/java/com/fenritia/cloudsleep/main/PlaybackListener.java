package com.fenritia.cloudsleep.main;

import com.google.android.exoplayer2.C_2;
import com.google.android.exoplayer2.w0_2;

/**
 * Keeps the player it was built with and passes itself to that player's J whenever j runs.
 */
public final class PlaybackListener implements w0_2 {
	public final C_2 player;

	public PlaybackListener(C_2 player) {
		this.player = player;
	}

	@Override
	public void j() {
		this.player.J(this);
	}
}
