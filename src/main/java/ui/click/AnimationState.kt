package ui.click

/**
 * State that helpers of several kinds keep in one class: kind 21 holds a view's running
 * animators (WelcomeOverlayView); kind 20 holds a cache keyed by id (AssetAudioManager).
 */
class AnimationState @JvmOverloads constructor(val kind: Int, val enabled: Boolean = false) {
    var animators: Any? = null
    val cache: MutableMap<String, Any?> = LinkedHashMap()
}
