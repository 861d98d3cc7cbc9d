package com.fenritia.cloudsleep.service;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface AudioPlaybackObserver {
}
