/*
 * Declares an empty recorder class that has no members.
 */
package com.fenritia.cloudsleep.timetraker

internal class SoundingTimeListeningRecorder
