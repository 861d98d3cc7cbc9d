package handler

import android.content.Context
import android.view.View
import com.fenritia.cloudsleep.view.CustomAudioCollectionView

/**
 * Click listener whose [kind] picks the action; kind 2 is the save button of the collect panel
 * ([owner] a CustomAudioCollectionView), which hands the mix and its name on.
 */
class ClearClickListener(val kind: Int, val owner: Any, val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            2 -> (owner as CustomAudioCollectionView).save()
        }
    }
}
