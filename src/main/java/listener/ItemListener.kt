package listener

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tellalor.base.OnRecyclerViewItemListener

/**
 * Row listener of a list whose rows handle their own taps ([kind] 2: the FAQ list, where each row
 * opens and closes its answer itself); a tap or long press here does nothing more.
 */
class ItemListener<T>(val kind: Int) : OnRecyclerViewItemListener<T> {
    override fun onItemClick(parent: RecyclerView, view: View, t: T?, position: Int) {}

    override fun onItemLongClick(parent: RecyclerView, view: View, t: T?, position: Int) {}
}
