package com.fenritia.cloudsleep.main;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

/**
 * Keeps the player it was built with and takes itself off that player once the first frame is
 * drawn.
 */
public final class PlaybackListener implements Player.Listener {
	public final ExoPlayer player;

	public PlaybackListener(ExoPlayer player) {
		this.player = player;
	}

	@Override
	public void onRenderedFirstFrame() {
		this.player.removeListener(this);
	}
}
