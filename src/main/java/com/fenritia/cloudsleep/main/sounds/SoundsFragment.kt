/*
 * Hosts the sound tabs. initData decrypts the tab asset, parses it with Gson into AudioTabBean
 * entries and posts them to the model's LiveData. It observes that LiveData with TabListCallback,
 * which builds the pager and indicator. The activity-scoped SoundsSharedAudioViewModel is exposed
 * so that callback can give one shared player to every tab.
 */
package com.fenritia.cloudsleep.main.sounds

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tellalor.base.BaseVBFragment
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.databinding.FragmentSoundsBinding
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import appcontext.AppContextHolder
import app.asset.AssetDecryptor
import java.lang.reflect.Type

class SoundsFragment : BaseVBFragment<FragmentSoundsBinding, Marker, SoundsPresenter>() {
    /**
     * This is activity-scoped, so the model's sound catalogue, kept in this view model's LiveData,
     * is shared with the activity's other fragments.
     */
    private val sharedViewModel by activityViewModels<SharedViewModel>()

    // 共享 AudioViewModel，注入到各个 Tab 页面
    val soundsAudioViewModel by activityViewModels<SoundsSharedAudioViewModel>()

    var audioTabBeans : List<AudioTabBean> = listOf()
    var tabFragments: ArrayList<BaseSoundsFragment> = ArrayList()

    override fun getBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentSoundsBinding {
        return FragmentSoundsBinding::inflate
    }

    override fun initView() {
    }

    override fun createPresenter(): SoundsPresenter {
        return SoundsPresenter(sharedViewModel)
    }

    override fun initData() {
        val liveData = presenter.model.audioLiveData
        val tabInfo =
            String(AssetDecryptor.readEncryptedAsset(AppContextHolder.appContext as Context, "audio_tab_info.json"), Charsets.UTF_8)
        val itemListType: Type = object : TypeToken<ArrayList<AudioTabBean>>() {}.type
        var tabs: ArrayList<AudioTabBean>? = null
        // An empty asset or malformed JSON leaves tabs null, and TabListCallback turns null into
        // an empty list, so no tabs are built.
        if (!TextUtils.isEmpty(tabInfo)) {
            try {
                tabs = Gson().fromJson(tabInfo, itemListType)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }
        // The value is set before observing, and LiveData delivers its current value to a new
        // observer once the owner is started, so the callback still receives it.
        liveData.setValue(tabs)
        liveData.observe(this, Observer(TabListCallback(this)))
    }
}
