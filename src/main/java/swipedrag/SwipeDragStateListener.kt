package swipedrag

import swipe.SwipeLayout
import swipestate.SwipeStateManager

/**
 * Records the drag state of the row bound to [id]; when the manager lets only one row be open, a
 * row that starts opening closes every other open row.
 */
class SwipeDragStateListener(
    private val manager: SwipeStateManager,
    private val id: String,
    private val layout: SwipeLayout
) : SwipeLayout.DragStateChangeListener {
    override fun onDragStateChanged(state: Int) {
        manager.stateMap[id] = state
        if (manager.openOnlyOne && (state == SwipeLayout.STATE_DRAGGING || state == SwipeLayout.STATE_OPENING || state == SwipeLayout.STATE_OPEN)) {
            manager.layoutMap.forEach { (otherId, other) ->
                if (otherId != id && other !== layout && manager.stateMap[otherId] !in setOf(SwipeLayout.STATE_CLOSE, null)) {
                    other.close(true)
                }
            }
        }
    }
}
