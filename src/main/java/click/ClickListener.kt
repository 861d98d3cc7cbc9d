package click

import android.view.View
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.main.like.CollectionAudioAdapter

/**
 * A row control's click, by kind. Kind 1: the delete action of a saved mix's row hands the mix and
 * its position to the adapter's second listener (the delete prompt).
 */
class ClickListener(
    private val adapter: Any,
    private val item: Any?,
    private val position: Int,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> (adapter as CollectionAudioAdapter).itemListener2?.invoke(item as MixAudio, position)
        }
    }
}
