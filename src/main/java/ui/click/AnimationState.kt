package ui.click

/**
 * Small state that one of the app's parts keeps, picked by kind. Kind 20 is AssetAudioManager's
 * store of volume controllers, keyed by track id.
 */
class AnimationState(val kind: Int) {
    val cache: MutableMap<String, Any> = LinkedHashMap()
}
