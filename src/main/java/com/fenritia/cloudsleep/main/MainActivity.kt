/*
 * Hosts the main screen's four tab pages and its panels, and wires them to shared view models and
 * presenters. initView builds the bottom bar, the fragments, the play bar and panel callbacks, and
 * chooses between the agreement dialog and the welcome animation. initData creates the
 * SoundsPresenter and AudioServiceManager, hands them to MainPresenter and to both audio view
 * models, and starts collectors in lifecycleScope. Shared audio state lives in activity-scoped
 * view models from viewModels, so fragments that request the same types with this activity as
 * owner get the same instances. Page switches go through showFragment, which tracks
 * currentFragment so that one page is shown at a time.
 */
package com.fenritia.cloudsleep.main

import android.content.Intent
import android.view.LayoutInflater
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.permission.PermissionCallback
import app.permission.PermissionManager
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.databinding.ActivityMainBinding
import com.fenritia.cloudsleep.dialog.AgreementDialog
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.main.like.LikePresenter
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.main.setting.SettingFragment
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundsFragment
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.models.BottomNavItem
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.service.AudioServiceManager
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.service.SoundsAudioUiState
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.utils.CommonDialogLauncher
import com.fenritia.cloudsleep.utils.CountdownHelper
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.service.AudioConflictManager
import com.fenritia.cloudsleep.service.observeSceneState
import com.fenritia.cloudsleep.service.observeSoundsState
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType
import com.tellalor.base.BaseVBActivity
import com.tellalor.net.time.ActionLambda
import app.mvp.contract.MvpPresenterContract
import kotlinx.coroutines.launch

/**
 * The main screen: the four tabs (scene, favourites, sounds, settings) under the bottom bar, the
 * floating play bar, the mix panel and the collect panel; on the first launch the privacy agreement,
 * then the welcome overlay. The MVP view of [MainPresenter].
 */
class MainActivity : BaseVBActivity<ActivityMainBinding, MvpPresenterContract, MainPresenter>(),
    MvpPresenterContract, MainEventHandler, AudioSettingViewInvoker {

    companion object {
        @JvmField
        var sharedState = 0
    }

    override val bindingInflater: (LayoutInflater) -> ActivityMainBinding
        get() = ActivityMainBinding::inflate

    override fun createPresenter(): MainPresenter = MainPresenter()

    lateinit var fragments: List<Fragment>
    var currentFragment: Fragment? = null

    val soundsSharedViewModel by viewModels<SoundsSharedAudioViewModel>()
    val sharedAudioViewModel by viewModels<SharedAudioViewModel>()
    val viewModel by viewModels<SharedViewModel>()

    lateinit var soundsPresenter: SoundsPresenter
    var soundsRepository: SoundsPresenter? = null
    lateinit var audioServiceManager: AudioServiceManager

    val conflictManager by viewModels<AudioConflictManager>()

    /**
     * The countdown chooser, opened for a result: a preset's minutes or a custom total starts the
     * sleep countdown (what DispatchHandler kind 22 does; that merged class stays out of the build).
     */
    val counterDownLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled chooser or one returning no Intent starts nothing; an unknown
            // countdown_type also returns early, through the else branch below.
            if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
            val type = data.getStringExtra("countdown_type")
            // Both kinds fall back to 30 minutes when the extra is missing; e.g. a custom total of
            // 45 becomes 45 * 60 * 1000 = 2,700,000 ms in the start call below.
            val minutes = when (type) {
                "preset" -> data.getIntExtra("minutes", 30)
                "custom" -> data.getIntExtra("total_minutes", 30)
                else -> return@registerForActivityResult
            }
            // The chosen kind is written to the default MMKV store before the countdown starts.
            ViewEffectsHelper.defaultMMKV.encode("countdown_type", type)
            CountdownHelper.start(minutes * 60 * 1000L)
        }

    var permissionLauncher: ActivityResultLauncher<String>? = null

    val permissionHandler: PermissionCallback = object : PermissionCallback {
        override fun onGranted() {}
        override fun onRationale() {}
        override fun onDenied() {}
    }

    /**
     * Created disabled, so back presses go to the dispatcher's other handlers until
     * showAudioSettings enables it; the mix panel's onViewDismissed disables it again.
     */
    private val panelBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            MainActionLambda(binding, this@MainActivity, 0).invoke()
        }
    }

    override fun initView() {
        permissionLauncher = PermissionManager.getInstance().createLauncher(this, PermissionType.NOTIFICATION, permissionHandler)
        // Registered with this activity as lifecycle owner, so the callback is tied to the
        // activity's lifecycle and acts only while it is enabled.
        onBackPressedDispatcher.addCallback(this, panelBackCallback)

        // The order matters: the bottom bar's items are set in the same order, and
        // refreshLikeFragment reads index 1 as the LikeFragment.
        fragments = listOf(SceneFragment(), LikeFragment(), SoundsFragment(), SettingFragment())
        binding.bottomNav.onItemSelected = MainPageUpdater(0, this, binding) as (Int) -> Unit
        binding.bottomNav.setItems(
            listOf(
                BottomNavItem(getString(R.string.tab_scene), R.drawable.tab_scene_selected, R.drawable.tab_scene_unselected),
                BottomNavItem(getString(R.string.tab_like), R.drawable.tab_like_selected, R.drawable.tab_like_unselected),
                BottomNavItem(getString(R.string.tab_sounds), R.drawable.tab_sounds_selected, R.drawable.tab_sounds_unselected),
                BottomNavItem(getString(R.string.tab_setting), R.drawable.tab_setting_selected, R.drawable.tab_setting_unselected)
            )
        )
        // The same kind of updater the bottom bar calls on selection, invoked once here with index
        // 0 for the first tab.
        MainPageUpdater(0, this, binding).invoke(0)

        with(binding.floatingView) {
            onCounterDownClick = MainStartupLambda(this@MainActivity, 1)
            onPlayBtnClick = { soundsSharedViewModel.playAll(soundsSharedViewModel.audioItems) }
            onAudioMixingClick = MainStartupLambda(this@MainActivity, 2)
        }

        with(binding.customAudioSettingView) {
            onVolumeChanged = MainVolumeLambda(this@MainActivity, 0)
            onAudioDelete = { mapping -> MainVolumeLambda(this@MainActivity, 1).invoke(mapping?.audioId) }
            onBackPressed = { MainActionLambda(binding, this@MainActivity, 0).invoke() }
            onCollectBtnClicked = { info, flag ->
                CustomSettingCallback(this@MainActivity, binding).invoke(info as MixtureAudioInfo?, flag as Int)
            }
            onViewDismissed = { panelBackCallback.isEnabled = false }
        }
        with(binding.collectLayout) {
            onSaveCollection = { info, name -> MainPresenterLambda(this@MainActivity, 0).invoke(info, name) }
            onViewDismissed = MainStartupLambda(this@MainActivity, 9)
        }

        val overlay = binding.welcomeOverlayView
        overlay.transitionCallback = MainStartupLambda(this, 3)
        // The setting defaults to true, so a missing value counts as a first launch and shows the
        // agreement dialog instead of starting the overlay animation.
        if (ViewEffectsHelper.getBooleanSetting("is_first_launch", true)) {
            // The overlay runs in this screen's scope, which outlives the dialog.
            val screenScope = lifecycleScope
            AgreementDialog().apply {
                agreementCallback = ActionLambda(2, overlay, screenScope)
            }.show(supportFragmentManager, "AgreementDialog")
        } else {
            overlay.startAnimation(lifecycleScope)
        }
    }

    override fun initData() {
        soundsPresenter = SoundsPresenter(viewModel).also { it.attach(this) }
        soundsRepository = soundsPresenter
        audioServiceManager = AudioServiceManager(this, this)
        soundsSharedViewModel.initializeWithServiceManager(audioServiceManager)
        sharedAudioViewModel.initializeWithServiceManager(audioServiceManager)
        presenter.soundsRepository = soundsPresenter
        presenter.likeManager = LikePresenter().also { it.attach(this) }
        presenter.soundsViewModel = soundsSharedViewModel
        presenter.sharedAudioViewModel = sharedAudioViewModel
        audioServiceManager.setTitleProvider(presenter)

        // Each collector runs in lifecycleScope and is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            soundsSharedViewModel.uiState.collect(SoundStateCollector(this@MainActivity, 0))
        }
        lifecycleScope.launch { observeSceneState(sharedAudioViewModel, conflictManager) }
        lifecycleScope.launch { observeSoundsState(soundsSharedViewModel, conflictManager) }
        lifecycleScope.launch {
            // Every countdown state update rewrites the play bar's remaining time from
            // remainingMillis.
            CountdownManager.stateFlow.collect {
                ViewEffectsHelper.showRemainingTime(binding.floatingView.floatingCounterDownTime, it.remainingMillis)
            }
        }
        @Suppress("UNCHECKED_CAST")
        soundsPresenter.observeAudioItems(this, AudioListObserver(presenter, 0) as Observer<Any>)
        MainStartupLambda(this, 0).invoke()
    }

    /** Shows [fragment] in the page, fading out the one before (MainActionLambda hides it). */
    fun showFragment(fragment: Fragment, tag: String) {
        // Selecting the fragment already shown returns at once, so no transaction runs and the
        // fade-out step is never handed the visible page.
        val previous = currentFragment
        if (previous === fragment) return
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        // A fragment is added to the page container only the first time; later switches only show
        // it, so its view and state are kept between tabs.
        if (!fragment.isAdded) {
            transaction.add(R.id.page, fragment, tag)
        }
        // commitNowAllowingStateLoss applies the transaction synchronously and does not throw
        // after state is saved, so the new page is shown before the previous one goes to
        // MainActionLambda.
        transaction.show(fragment).commitNowAllowingStateLoss()
        previous?.let { MainActionLambda(it, this, 1).invoke() }
    }

    /** The sleep monitor's sleep sound: pauses the sounds mix, or plays it; whether it now plays. */
    suspend fun toggleSleepSound(): Boolean? {
        // wasPlaying is read before playAll; e.g. sounds active beforehand gives false, while none
        // active beforehand and 3 tracks afterwards gives true.
        val wasPlaying = soundsSharedViewModel.hasActiveSounds()
        soundsSharedViewModel.playAll(soundsSharedViewModel.audioItems)
        return !wasPlaying && soundsSharedViewModel.getTrackCount() > 0
    }

    /** The mix home's favourites page: the list shown again from the saved mixes. */
    suspend fun refreshFavoritesIfStale() = refreshLikeFragment()

    /** The sounds in the sounds player now. */
    fun activeAudioItems(): List<AudioItemBean> = soundsSharedViewModel.trackFlow.value

    fun refreshLikeFragment() {
        // Returns without change if index 1 is not a LikeFragment, if it is not added or has no
        // view yet, or if the presenter's list is null.
        val fragment = fragments.getOrNull(1) as? LikeFragment ?: return
        if (!fragment.isAdded || fragment.view == null) return
        @Suppress("UNCHECKED_CAST")
        val items = (presenter.model as LikeViewState).items as List<MixAudio>? ?: return
        // The full list and the shown list get the same partitioned instance, so the list starts
        // unfiltered after each refresh.
        fragment.likedAudios = LikeFragment.partitionCustomFirst(items)
        fragment.filteredAudios = fragment.likedAudios
        fragment.refreshList()
    }

    /** The play bar: the playing mix's name, the play/pause icon and the countdown left. */
    fun updateFloatingPlayBar(state: SoundsAudioUiState) {
        with(binding.floatingView) {
            floatingPlayTitle.text = presenter.buildMixName(state)
            floatingPlayBtn.setImageResource(if (state.isPlaying) R.drawable.icon_pause else R.drawable.icon_play)
        }
    }

    /** While a panel is open the page, tabs and play bar take no taps. */
    fun setMainClickable(clickable: Boolean) {
        binding.bottomNav.isEnabled = clickable
        binding.floatingView.isEnabled = clickable
        binding.page.isEnabled = clickable
    }

    /** After a save: both panels close and the page takes taps again. */
    fun resetAudioControls() {
        binding.customAudioSettingView.hide()
        binding.collectLayout.dismiss()
        setMainClickable(true)
        refreshLikeFragment()
    }

    override fun showAudioSettings(info: MixtureAudioInfo?, tab: Int) {
        // A null mix opens nothing and leaves the back callback disabled.
        if (info == null) return
        // Both presenters are set on the panel before show is called, so they are in place when it
        // opens.
        binding.customAudioSettingView.soundsPresenter = soundsPresenter
        binding.customAudioSettingView.mainPresenter = presenter
        // The second argument is true for any tab other than 0.
        binding.customAudioSettingView.show(info, tab != 0)
        panelBackCallback.isEnabled = true
    }

    /** Back on the mix panel with unsaved changes: save them (mode 7) or drop them (mode 8). */
    fun showSaveAudioSettingDialog() {
        CommonDialogLauncher.showConfirmDialog(
            supportFragmentManager,
            getString(R.string.save_mix_audio_title),
            getString(R.string.save_mix_audio_message),
            getString(R.string.save),
            MainStartupLambda(this, 7),
            MainStartupLambda(this, 8)
        )
    }

    /** A favourite was deleted in the favourites tab: the shared list drops it too. */
    fun onLikeRemoved(mixAudio: MixAudio) {
        val state = presenter.model as LikeViewState
        // Entries are matched by uniqueMixId, so every entry with that id is dropped; a null list
        // stays null.
        state.items = state.items?.filterNot { (it as MixAudio).uniqueMixId == mixAudio.uniqueMixId }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the newest intent instead
        // of the one that created the activity.
        setIntent(intent)
    }
}
