package listeners

import android.view.View
import androidx.core.view.ViewCompat

/**
 * Attach listener whose [kind] picks the job run once [owner] is in a window: 2 requests the window
 * insets again (profile/EditNameActivity's content, whose insets listener pads it; a request made
 * before attach is lost). The listener removes itself after the first attach.
 */
class ViewAttachListener(val owner: Any, val kind: Int) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        when (kind) {
            2 -> ViewCompat.requestApplyInsets(v)
        }
    }

    override fun onViewDetachedFromWindow(v: View) {}
}
