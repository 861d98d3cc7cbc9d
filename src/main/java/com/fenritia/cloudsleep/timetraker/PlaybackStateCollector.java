package com.fenritia.cloudsleep.timetraker;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.C_2;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.m0_2;

public final class PlaybackStateCollector implements FlowCollector {

    public final ServiceListeningTimeTracker tracker;

    public PlaybackStateCollector(ServiceListeningTimeTracker serviceListeningTimeTracker) {
        this.tracker = serviceListeningTimeTracker;
    }

    @Override
    public final Object emit(Object obj, Q1.d continuation) {
        boolean playing = ((Boolean) obj).booleanValue();
        ServiceListeningTimeTracker serviceListeningTimeTracker = this.tracker;
        // Repeated emissions of the same state do nothing. Only a change starts or stops tracking.
        if (serviceListeningTimeTracker.wasPlaying != playing) {
            Log.d("ServiceTimeTracker", "Playback state changed: " + serviceListeningTimeTracker.wasPlaying + " -> " + playing);
            if (playing) {
                m0_2 job = serviceListeningTimeTracker.trackingJob;
                // When the existing job's a() check holds, the start is dropped and wasPlaying
                // stays unchanged, so the next true emission tries again.
                if (job != null && job.a()) {
                    Log.d("ServiceTimeTracker", "Timer already running, ignoring start request");
                } else {
                    // The start time and playing flag are stored with apply(), which writes
                    // asynchronously, before the tracking job is launched.
                    serviceListeningTimeTracker.intervalStartMillis = System.currentTimeMillis();
                    serviceListeningTimeTracker.wasPlaying = true;
                    ((SharedPreferences) serviceListeningTimeTracker.preferences.getValue()).edit().putLong("session_start_time", serviceListeningTimeTracker.intervalStartMillis).putBoolean("was_playing", serviceListeningTimeTracker.wasPlaying).apply();
                    ServiceListeningTimeTracker$startTracking$1 serviceListeningTimeTracker$startTracking$1 = new ServiceListeningTimeTracker$startTracking$1(serviceListeningTimeTracker, null);
                    // The job reference is kept so a later start request can see that tracking is
                    // already running.
                    serviceListeningTimeTracker.trackingJob = C_2.r(serviceListeningTimeTracker.serviceScope, null, null, serviceListeningTimeTracker$startTracking$1, 3);
                    Log.d("ServiceTimeTracker", "Started 60-second listening time tracking");
                }
            } else {
                if (playing) {
                    throw new NoWhenBranchMatchedException();
                }
                serviceListeningTimeTracker.stopTracking();
            }
        }
        return M1.g_2.a;
    }

}
