package com.fenritia.cloudsleep.player;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface MixPlayerListener {
}
