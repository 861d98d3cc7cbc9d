/*
 * Runs when the tab list arrives. It stores the list on SoundsFragment and creates one
 * SoundTabFragment per tab with that tab's categoryId. It gives each tab the activity-shared audio
 * view model, then wires a ViewPager2 adapter and a TabNavigator indicator. A page-change callback
 * forwards the pager's scroll, offset and selection events to the indicator's navigator so both
 * stay in step.
 */
package com.fenritia.cloudsleep.main.sounds

import androidx.viewpager2.widget.ViewPager2
import com.fenritia.cloudsleep.databinding.FragmentSoundsBinding
import com.fenritia.cloudsleep.models.AudioTabBean
import indicator.TabNavigator

/**
 * Tab 列表数据加载完成后，构建 ViewPager 和指示器。
 */
class TabListCallback(private val soundsFragment: SoundsFragment) : (List<AudioTabBean>?) -> Unit {
    override fun invoke(audioList: List<AudioTabBean>?) {
        // A null list from a failed parse becomes empty, which gives no tabs and a pager with the
        // default offscreen limit.
        var list = audioList ?: emptyList()
        soundsFragment.audioTabBeans = list
        val presenter = soundsFragment.presenter as SoundsPresenter
        // init a tab fragment
        soundsFragment.tabFragments = arrayListOf<BaseSoundsFragment>().also {
            for (value in list) {
                it.add(
                    SoundTabFragment(
                        presenter,
                        value.categoryId
                    )
                )
            }
        }

        // Inject shared AudioViewModel into tab fragments
        soundsFragment.tabFragments.forEach { fragment ->
            if (fragment is SoundTabFragment) {
                // Every tab gets the same instance, so the track list and playback state are
                // shared across tabs.
                fragment.audioViewModel = soundsFragment.soundsAudioViewModel
            }
        }
        val commonNavigator = TabNavigator(soundsFragment.context)
        commonNavigator.scrollPivotX = 0.5f
        commonNavigator.setAdapter(SoundsFragmentCallback(soundsFragment))
        val binding = soundsFragment.binding as FragmentSoundsBinding
        // Without an attached activity no pager adapter is set, but the indicator and the page
        // callback below are still registered.
        soundsFragment.activity?.let {
            // The limit equals the tab count (the pager default when there are none), so every
            // tab page is kept alive while swiping instead of being recreated.
            binding.vpRealasmr.offscreenPageLimit = soundsFragment.audioTabBeans.size.takeIf { it > 0 }
                ?: ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
            val adapter = SoundPagerAdapter(it)
            adapter.fragments = soundsFragment.tabFragments
            binding.vpRealasmr.adapter = adapter
        }
        binding.indicatorSounds.setNavigator(commonNavigator)
        binding.vpRealasmr.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                binding.indicatorSounds.navigator?.let { navigator ->
                    // The scroll state is forwarded only while the navigator has its adapter.
                    if (navigator.adapter != null) {
                        navigator.onPageScrollStateChanged(state)
                    }
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The navigator takes the offset before the position, the reverse of ViewPager2's
                // argument order.
                binding.indicatorSounds.navigator?.onPageScrolled(
                    positionOffset,
                    position
                )
            }

            override fun onPageSelected(position: Int) {
                binding.indicatorSounds.navigator?.onPageSelected(position)
            }
        })
    }
}
