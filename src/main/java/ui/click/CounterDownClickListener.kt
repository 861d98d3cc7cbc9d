package ui.click

import android.app.Activity
import android.view.View
import com.fenritia.cloudsleep.view.CustomAudioCollectionView

/**
 * Click listener whose [kind] picks the action: 8 closes the collect panel ([owner] a
 * CustomAudioCollectionView); 9 (countdown chooser) and 10 (FAQ) are back buttons that close
 * their screen ([owner] the Activity).
 */
class CounterDownClickListener(val owner: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            8 -> (owner as CustomAudioCollectionView).dismiss()
            else -> (owner as Activity).finish()
        }
    }
}
