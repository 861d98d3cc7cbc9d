package com.fenritia.cloudsleep.login

/**
 * One bubble of LoginBubbleView: where it sits (fractions of the view), its size (dp), look and
 * motion (periods in seconds, phase in radians, drift in dp).
 */
internal data class Bubble(
    val baseX: Float,
    val baseY: Float,
    val radius: Float,
    val alpha: Float,
    val strokeWidth: Float,
    val blurRadius: Float,
    val orbitPeriod: Float,
    val scalePeriod: Float,
    val pulsePeriod: Float,
    val scaleBase: Float,
    val scaleAmplitude: Float,
    val phase: Float,
    val startDelay: Float,
    val driftX: Float,
    val driftY: Float,
    val pulseAmplitude: Float,
    val glowAlpha: Float,
    val highlightAlpha: Float,
)
