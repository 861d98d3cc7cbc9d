/*
 * Settings screen fragment that gets its binding from FragmentSettingBindingInflater, creates a
 * SettingPresenter, and attaches a separate ReminderPresenter to itself. initData subscribes to
 * two LiveData streams of the settings model. initView wires five click handlers and an auto-play
 * switch backed by a persistent key-value store. onResume asks the model to reload its figures and
 * refreshes the reminder row each time the fragment resumes.
 */
package com.fenritia.cloudsleep.main.setting

import android.text.TextUtils
import app.asset.ChannelProvider
import binding.FragmentBindingInflater
import com.tellalor.base.BaseVBFragment
import com.tellalor.mvp.Marker
import com.tellalor.net.time.ObserverAdapter
import com.fenritia.cloudsleep.databinding.FragmentSettingBinding
import com.fenritia.cloudsleep.utils.ViewEffectsHelper.Companion.defaultMMKV
import app.solmezo.OnPermissionResultListener
import app.solmezo.ReminderModel
import app.solmezo.ReminderPresenter

class SettingFragment : BaseVBFragment<FragmentSettingBinding,Marker,SettingPresenter>(),OnPermissionResultListener{

    override fun getBindingInflater(): FragmentBindingInflater = FragmentSettingBindingInflater
    var settingHelper: ReminderPresenter? = null
    override fun createPresenter(): SettingPresenter  = SettingPresenter()

    override fun initPresenter() {
        super.initPresenter()

        // This presenter is created after the base presenter setup. If settingHelper or its model
        // is null, onResume falls back to showing 22:00.
        settingHelper = ReminderPresenter()
        settingHelper?.attach(this@SettingFragment)
    }

    override fun initData() {
        val timesFlow = (presenter.model as SettingModel).timesLiveData
        // Both observers use the same updater class, told apart by its second argument: 0 for the
        // times data and 1 for the result data.
        timesFlow.observe(this, ObserverAdapter(3, SettingViewUpdater(this, 0)))
        val resultLiveData = (presenter.model as SettingModel).resultLiveData
        resultLiveData.observe(this, ObserverAdapter(3, SettingViewUpdater(this, 1)))
    }

    override fun initView() {
        with(binding){
            val channelCode = ChannelProvider.channelCode
            if(TextUtils.isEmpty("1.0.0")) {
            } else {
                version.rightText = "1.0.0"
            }
            // Each row passes its own index, 0 to 4, so a single listener class serves all five
            // rows.
            userLogout.setOnClickListener(SettingClickListener(this@SettingFragment, 0))
            solmeZo.setOnClickListener(SettingClickListener(this@SettingFragment, 1))
            // The preference defaults to false if it was never stored. The switch callback writes
            // back under the same key on every toggle.
            val isAutoTrial = defaultMMKV.decodeBool("key_is_auto_play_audio",false)
            musicSwitch.switchButtonVisible = isAutoTrial
            musicSwitch.onSwitchButtonClick = { isChecked ->
                defaultMMKV.encode("key_is_auto_play_audio",isChecked)
            }
            audioPlayWay.setOnClickListener(SettingClickListener(this@SettingFragment, 2))
            helpFeedback.setOnClickListener(SettingClickListener(this@SettingFragment, 3))
            userDelete.setOnClickListener(SettingClickListener(this@SettingFragment, 4))
        }
    }

    override fun onResume() {
        super.onResume()
        (presenter.model as SettingModel).getTotalSoundingTime()
        (presenter.model as SettingModel).getLevelDescription()
        (presenter.model as SettingModel).getLevelAvatar()
        var reminder  = ""

        // When the reminder is off, the row shows a string resource. When it is on, the row shows
        // the stored reminder time, or 22:00 if none can be loaded.
        if (!defaultMMKV.decodeBool("key_is_sleep_reminder_open",false)){
            reminder = getString(2131886377)
        }else{
            reminder = (settingHelper?.model as ReminderModel?)?.loadReminder()?.getTimeString()?:"22:00"
        }

        binding.solmeZo.rightText = reminder
    }

    override fun onResult() {
    }

}
