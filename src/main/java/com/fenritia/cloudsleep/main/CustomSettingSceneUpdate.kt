package com.fenritia.cloudsleep.main

import com.fenritia.cloudsleep.databinding.ActivityMainBinding
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import kotlinx.coroutines.CoroutineScope

/** The mix panel's update on the scene tab: the scene keeps [info]'s volumes, and the panel closes. */
class CustomSettingSceneUpdate(
    private val activity: MainActivity,
    private val info: MixtureAudioInfo,
    private val binding: ActivityMainBinding
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.currentFragment as? SceneFragment)?.saveMixtureAudioInfo(info)
        binding.customAudioSettingView.hide()
    }
}
