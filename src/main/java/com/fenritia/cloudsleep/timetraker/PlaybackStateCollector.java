/*
 * Bridges a Boolean playing-state flow into ServiceListeningTimeTracker. Only a change from the
 * tracker's wasPlaying value does anything. A change to true starts a tracking job unless one is
 * already active, and writes the start time and flag to preferences. A change to false hands off
 * to stopTracking. All state lives on the tracker, which this collector reads and mutates
 * directly.
 */
package com.fenritia.cloudsleep.timetraker;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowCollector;

import runtime.KotlinUnit;

public final class PlaybackStateCollector implements FlowCollector {

    public final ServiceListeningTimeTracker tracker;

    public PlaybackStateCollector(ServiceListeningTimeTracker serviceListeningTimeTracker) {
        this.tracker = serviceListeningTimeTracker;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        boolean playing = ((Boolean) obj).booleanValue();
        ServiceListeningTimeTracker serviceListeningTimeTracker = this.tracker;
        // Repeated equal emissions are ignored, so a flow that re-emits true does not restart the
        // timer or reset the interval start.
        if (serviceListeningTimeTracker.wasPlaying != playing) {
            Log.d("ServiceTimeTracker", "Playback state changed: " + serviceListeningTimeTracker.wasPlaying + " -> " + playing);
            if (playing) {
                Job job = serviceListeningTimeTracker.trackingJob;
                // When the existing job is still active, the start is dropped and wasPlaying
                // stays unchanged, so the next true emission tries again.
                if (job != null && job.isActive()) {
                    Log.d("ServiceTimeTracker", "Timer already running, ignoring start request");
                } else {
                    // The start time is written to preferences together with was_playing in one
                    // apply(), so both stored values come from the same transition.
                    serviceListeningTimeTracker.intervalStartMillis = System.currentTimeMillis();
                    serviceListeningTimeTracker.wasPlaying = true;
                    serviceListeningTimeTracker.getPreferences().edit().putLong("session_start_time", serviceListeningTimeTracker.intervalStartMillis).putBoolean("was_playing", serviceListeningTimeTracker.wasPlaying).apply();
                    // startTracking keeps the job reference, so a later start request can see that
                    // tracking is already running.
                    serviceListeningTimeTracker.startTracking();
                    Log.d("ServiceTimeTracker", "Started 60-second listening time tracking");
                }
            } else {
                if (playing) {
                    throw new NoWhenBranchMatchedException();
                }
                // Stopping, including any update to wasPlaying, is left entirely to stopTracking.
                serviceListeningTimeTracker.stopTracking();
            }
        }
        return KotlinUnit.INSTANCE;
    }

}
