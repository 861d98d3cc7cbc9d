package swipestate

import swipe.SwipeLayout

/**
 * The swipe rows of one list by item id: their drag states (kept across rebinding), the bound
 * layouts and the ids whose rows may not be dragged. With openOnlyOne, opening a row closes the
 * others.
 */
class SwipeStateManager {
    var openOnlyOne = false
    val layoutMap = HashMap<String, SwipeLayout>()
    val stateMap = HashMap<String, Int>()
    val lockedIds = HashSet<String>()
}
