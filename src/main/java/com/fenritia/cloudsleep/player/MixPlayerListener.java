package com.fenritia.cloudsleep.player;

/**
 * The player the mixer drives; its members are those of AudioPlayer.
 */
public interface MixPlayerListener extends AudioPlayer {
}
