/*
 * Base fragment for a sound tab page that inflates the tab layout. createPresenter returns
 * presenter2, so presenter2 must be assigned before the base class asks for a presenter. Otherwise
 * the lateinit read throws.
 */
package com.fenritia.cloudsleep.main.sounds

import android.view.LayoutInflater
import android.view.ViewGroup
import com.tellalor.base.BaseVBFragment
import com.tellalor.mvp.IView
import com.fenritia.cloudsleep.databinding.FragmentSoundTabBinding

abstract class BaseSoundsFragment: BaseVBFragment<FragmentSoundTabBinding, IView, SoundsPresenter>() {

    override fun getBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentSoundTabBinding =
        FragmentSoundTabBinding::inflate
    lateinit var presenter2: SoundsPresenter
    var tabPosition: Int = 0

    override fun initData() {
    }

    override fun initView() {
    }

    override fun createPresenter(): SoundsPresenter = presenter2
}
