package com.fenritia.cloudsleep.utils

/**
 * How a row of characters enters: the kind of entrance, and its timing (each character starts
 * [AnimationConfig.delayBetweenChars] after the one before).
 */
object TextAnimator {

    enum class AnimationType { SLIDE_UP_FADE_IN, FADE_IN, SCALE_FADE_IN }

    data class AnimationConfig(
        val duration: Long,
        val delayBetweenChars: Long,
        val translationY: Float,
        val animationType: AnimationType
    )
}
