package mvp

import com.fenritia.cloudsleep.main.sounds.SoundPickerPresenter

/** A sound picker that holds category pages: whether it shows, which page is selected, its catalogue presenter. */
interface PickerTabHost {
    fun isSoundPickerVisible(): Boolean
    fun isTabSelected(categoryId: Int): Boolean
    fun getPresenter(): SoundPickerPresenter?
}
