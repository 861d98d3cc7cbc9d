package com.fenritia.cloudsleep.widget

/**
 * The widget's toggle in flight: set while the provider binds the playback service for a tap,
 * cleared when the toggle is done or the bind fails, so taps meanwhile are ignored.
 */
object WidgetServiceController {
    @Volatile
    var isBinding = false
}
