package com.fenritia.cloudsleep.main.sounds

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.asset.AssetDecryptor
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.models.UserAudioTabPolicy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Destroyable
import com.tellalor.mvp.IView
import mvp.PickerTabHost

/** A screen showing the sound catalogue's categories. */
interface SoundLibraryView : IView

/** What a category page asks of the picker that holds it: whether it is the selected page, and the catalogue. */
interface SoundPickerCallbacks {
    fun isTabActive(tabCategoryId: Int): Boolean = (this as? PickerTabHost)?.isTabSelected(tabCategoryId) ?: true
    fun presenterOrNull(): SoundPickerPresenter? = (this as? PickerTabHost)?.getPresenter()
}

/**
 * The sound catalogue of the library and the sleep picker: the categories ("all" first, then the
 * user's own audio, then audio_tab_info.json's) and the sounds, of which those locked for the
 * current membership are left out; a reload follows a membership change.
 */
class SoundCatalogModel(private val sharedViewModel: SharedViewModel) : Destroyable {
    val tabs = MutableLiveData<List<AudioTabBean>>()
    private var allItems: List<AudioItemBean>? = null

    fun reloadCatalog() {
        val context = AppContextHolder.appContext as Context
        val json = String(AssetDecryptor.readEncryptedAsset(context, "audio_tab_info.json"), Charsets.UTF_8)
        val assetTabs: List<AudioTabBean> = runCatching<List<AudioTabBean>?> {
            Gson().fromJson(json, object : TypeToken<List<AudioTabBean>>() {}.type)
        }.getOrNull().orEmpty().map { AudioTabBean(it.tabName, it.categoryId, it.resourceId) }
        val all = AudioTabBean(context.getString(R.string.sound_recommendation), 100, "ic_mix_tab_all", isAll = true)
        tabs.value = UserAudioTabPolicy.insertAfterAll(listOf(all) + assetTabs, context.getString(R.string.user_audio_tab_name))
        val items = allItems ?: SoundsViewState(sharedViewModel).audioItems.orEmpty().toList().also { allItems = it }
        sharedViewModel.liveData.value = items.filterNot(MembershipManager::isAudioLocked).toMutableList()
    }

    override fun destroy() = Unit
}

class SoundPickerPresenter(private val sharedViewModel: SharedViewModel) : BasePresenter<SoundLibraryView, SoundCatalogModel>() {
    override fun createModel() = SoundCatalogModel(sharedViewModel)

    fun attachView(view: SoundLibraryView) = attach(view)

    fun detachView() = execute()

    fun requireModel(): SoundCatalogModel = model

    /** The categories; read again when [force] or not read yet. */
    fun loadCatalog(force: Boolean): LiveData<List<AudioTabBean>> {
        if (force || model.tabs.value == null) model.reloadCatalog()
        return model.tabs
    }

    fun loadTabs(force: Boolean) = loadCatalog(force)
}
