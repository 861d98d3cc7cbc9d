/*
 * Returns requireContext as a function, so the context is read only when called.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.content.Context

internal fun SleepMonitorFragment.monitorViewsContext(): () -> Context = ::requireContext
