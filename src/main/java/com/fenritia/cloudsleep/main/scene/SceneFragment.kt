/*
 * Shows the scene mixes as an endless horizontal video carousel and plays or pauses the selected
 * mix through the activity-wide audio view model. initData loads the scenes into the model's
 * sceneData, either from the database or, on first run, from assets with video URLs attached. The
 * sceneData observer links the scenes to the sound catalogue and builds the carousel once.
 * initView routes the four buttons to onClick and keeps the countdown text and play icon in step
 * with their flows. onClick also hides or shows the top and bottom panels with staggered slide
 * animations.
 */
package com.fenritia.cloudsleep.main.scene

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import appcontext.AppContextHolder
import app.asset.AssetDecryptor
import launcher.CoroutineLauncher
import tasks.DelayedRunnable

import com.tellalor.base.BaseVBFragment
import com.tellalor.mvp.Marker
import com.tellalor.net.scope.DispatcherScope
import com.tellalor.net.time.ActionLambda
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.databinding.FragmentSceneBinding
import com.fenritia.cloudsleep.main.AudioListObserver
import com.fenritia.cloudsleep.main.AudioSettingViewInvoker
import com.fenritia.cloudsleep.main.HideAnimatorListener
import com.fenritia.cloudsleep.main.IncrementAction
import com.fenritia.cloudsleep.main.InfiniteAdapter
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.MainEventHandler
import com.fenritia.cloudsleep.main.ShowAnimatorListener
import com.fenritia.cloudsleep.main.ViewSlideAnimator
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.utils.AnimationHolder
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.EdgeSlopTouchInterceptor
import com.fenritia.cloudsleep.utils.MixturePagerController
import com.fenritia.cloudsleep.utils.SceneScrollListener
import com.fenritia.cloudsleep.utils.SnapToCenterRunnable
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SceneFragment : BaseVBFragment<FragmentSceneBinding, Marker, ScenePresenter>() {
  /**
   * Created and attached in initData before the catalogue observer is registered; onDestroy calls
   * execute on it.
   */
  var mixPresenter: SoundsPresenter? = null

  /**
   * Activity-scoped, so it is the same instance other fragments of the activity use; initData
   * hands it to the presenter, and togglePlayback reads it from there.
   */
  val audioViewModel: SharedAudioViewModel by activityViewModels()

  private val sharedViewModel: SharedViewModel by activityViewModels()

  /** The scenes, waiting for the sound catalogue to fill their mixes' sounds. */
  var pendingItems: List<MixtureAudioInfo>? = null
  /** The sound catalogue (AudioListObserver stores it here and links the scenes to it). */
  var sceneItems: List<AudioItemBean>? = null
  /**
   * Filled once by showScenes and never cleared; it backs the InfiniteAdapter and is shared with
   * the scroll and snap helpers.
   */
  private val mixtureList = ArrayList<MixtureAudioInfo>()

  /**
   * Holds the visibility toggle's running flag, pending hide timer, label fade animator and
   * handler; onClick and onDestroy both cancel what it holds.
   */
  private val bottomPanelAnimator = AnimationHolder()
  private val mixtureHolder = MixturePagerController()
  private val audioConfigStore = ViewEffectsHelper()

  /**
   * Registered as a field initializer because the Activity Result API must register before the
   * fragment is started; the result is ignored, as countdown state arrives through
   * CountdownManager.stateFlow.
   */
  private val counterDownLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

  override fun createPresenter(): ScenePresenter {
    return ScenePresenter()
  }

  override fun getBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentSceneBinding {
    return FragmentSceneBinding::inflate
  }

  override fun initData() {
    mixPresenter = SoundsPresenter(sharedViewModel).also { it.attach(this) }

    presenter.viewModel = audioViewModel

    val sceneModel = presenter.model
    // The flag is false until scene data has been saved once, which selects the asset seeding
    // branch below.
    val hasSaved = ViewEffectsHelper.defaultMMKV.decodeBool("key_is_saved_mix_audio_info_to_database", false)
    val sceneData = sceneModel.sceneData

    if (hasSaved) {
      // The read runs asynchronously, so pendingItems stays null until sceneData emits.
      CoroutineLauncher.launch { sceneModel.loadAllSceneData() }
    } else {
      // Set synchronously, so the observer registered below receives this list as soon as the
      // fragment is active.
      sceneData.value = SceneModel.readDataFromAssets()

      val appContext = AppContextHolder.instance as Context
      // Videos are named by one-based position: the first scene gets video1.mp4, the third
      // video3.mp4.
      sceneData.value.orEmpty().forEachIndexed { index, item ->
        var fileName = "video${index + 1}.mp4"
        // Prefer the decrypted copy; fall back to the bundled asset when decryption fails
        fileName = try {
          Uri.fromFile(AssetDecryptor.getDecryptedAssetFile(appContext, fileName)).toString()
        } catch (e: Exception) {
          Log.e("SceneModel", "Failed to prepare decrypted video asset: $fileName", e)
          "asset:///$fileName"
        }
        item.videoUrl = fileName
      }
      // Launched only after every item has its videoUrl, so the save sees the URLs assigned above.
      CoroutineLauncher.launch { sceneModel.saveSceneDataToDatabase() }
    }

    // Observes with the fragment's lifecycle; later emissions still update pendingItems and the
    // links, but showScenes builds the carousel only once.
    sceneData.observe(this) {
      pendingItems = it
      // The catalogue may have come first; then the scenes are linked to it here.
      presenter.linkUniqueBeans(it, sceneItems)
      showScenes(it.orEmpty())
    }

    // Registered last; when the catalogue arrives, pendingItems may still be null if the database
    // read has not yet emitted.
    mixPresenter?.observeAudioItems(this, AudioListObserver(this, 1))
  }

  override fun initView() {
    binding.run {
      // The fragment is the listener for all four views, so each click goes through onClick.
      tvCountdownTime.setOnClickListener(this@SceneFragment)
      setting.setOnClickListener(this@SceneFragment)
      play.setOnClickListener(this@SceneFragment)
      visibility.setOnClickListener(this@SceneFragment)

      // A missing or unreadable font is only logged; the text keeps its default typeface.
      try {
        topContentFadeOnBlend.typeface =
          Typeface.createFromAsset(AppContextHolder.instance?.assets, "AiDianFengYaHei.ttf")
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    // Collected in the view lifecycle scope, so collection stops when the view is destroyed and
    // restarts with the next view.
    viewLifecycleOwner.lifecycleScope.launch {
      CountdownManager.stateFlow.collect { snapshot ->
        when (snapshot.state) {
          CountdownManager.CountdownState.IDLE -> {
            binding.topContentFadeOnBlend.text = getString(R.string.tip_unset_counter_down)
          }

          CountdownManager.CountdownState.RUNNING, CountdownManager.CountdownState.PAUSED -> {
            ViewEffectsHelper.showRemainingTime(binding.topContentFadeOnBlend, snapshot.remainingMillis)
          }

          CountdownManager.CountdownState.FINISHED -> {
            binding.topContentFadeOnBlend.text = getString(R.string.tip_set_counter_down_again)
          }
        }
      }
    }

    // combine emits only after both flows have produced a value, then on every change of either.
    viewLifecycleOwner.lifecycleScope.launch {
      combine(audioViewModel.uiState, audioViewModel.fadeEnabledFlow) { state, fadeEnabled ->
        state to fadeEnabled
      }.collect { (playState, fadeEnabled) ->
        val showPause = when {
          playState.isPlaying -> true
          fadeEnabled -> true
          playState.isPaused -> true
          else -> false
        }
        binding.play.setImageResource(if (showPause) R.drawable.icon_scene_pause else R.drawable.icon_scene_play)
      }
    }
  }

  /**
   * Does nothing without a selected mixture or a view model; with no connected service, the scene
   * group counts as not playing.
   */
  fun togglePlayback() {
    val selected = mixtureHolder.selectedMixture ?: return
    val scenePresenter = presenter
    val audioVm = scenePresenter.viewModel ?: return
    val service = audioVm.serviceManager?.connection?.getService()
    val isPlaying = if (service != null) {
      (service as AudioPlaybackService).isGroupPlaying("SCENE")
    } else {
      false
    }

    if (isPlaying) {
      audioVm.pauseAll(true)
    } else {
      val playbackState = audioVm.tracksFlow.value
      if (!playbackState.isNullOrEmpty()) {
        // Resuming the same sounds keeps the loaded tracks and only updates their volumes.
        if (scenePresenter.hasSameAudioIds(selected)) {
          scenePresenter.syncMixtureVolumes(selected)
          audioVm.playAll()
        } else {
          // A different mixture replaces every track; fade is enabled only around the swap, which
          // also keeps the pause icon up while it runs.
          audioVm.setFadeEnabled(true)
          audioVm.removeAllTracks()
          scenePresenter.applyMixtureVolumes(selected)
          audioVm.setFadeEnabled(false)
        }
      } else {
        // With no tracks loaded, the mixture's volumes are applied directly.
        scenePresenter.applyMixtureVolumes(selected)
      }
    }
  }

  /**
   * Returns null when the input is null or the presenter finds no match; the pager holder is
   * updated only with a non-null result.
   */
  suspend fun restoreMixtureAudioInfo(mixture: MixtureAudioInfo?): MixtureAudioInfo? {
    val targetMixtureInfo = presenter.restoreTargetMixtureInfo(mixture ?: return null)
    targetMixtureInfo?.let {
      mixtureHolder.updateMixtureAudio(it)
    }
    return targetMixtureInfo
  }

  fun saveMixtureAudioInfo(mixtureAudioInfo: MixtureAudioInfo) {
    val lifeEvent = Lifecycle.Event.ON_DESTROY
    // This scope is not tied to a lifecycle; the observers below cancel it when the view lifecycle
    // reaches ON_DESTROY.
    val scope = DispatcherScope(Dispatchers.Main)
    scope.launch {
      mixtureHolder.updateMixtureAudio(mixtureAudioInfo)
      presenter.model.saveAudioMixtureInfo(mixtureAudioInfo)
    }
    // Cancel the save scope once the view lifecycle reaches the given event
    val lifecycleObserver = object : LifecycleEventObserver {
      override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == lifeEvent) {
          source.lifecycle.removeObserver(this)
          scope.cancel()
        }
      }
    }
    // Waits for the first non-null view lifecycle owner, then unregisters, so only that one view
    // lifecycle receives the cancelling observer. Each call adds its own scope and observers.
    viewLifecycleOwnerLiveData.observe(this, object : Observer<LifecycleOwner?> {
      override fun onChanged(owner: LifecycleOwner?) {
        if (owner == null) return
        viewLifecycleOwnerLiveData.removeObserver(this)
        owner.lifecycle.addObserver(lifecycleObserver)
      }
    })
  }

  override fun onClick(v: View) {
    val viewId = v.id
    when (viewId) {
      binding.tvCountdownTime.id -> {
        val intent = Intent(mContext, CounterDownActivity::class.java)
        counterDownLauncher.launch(intent)
      }

      binding.setting.id -> {
        // Only a host that implements AudioSettingViewInvoker can open settings; the selected
        // mixture may be null here.
        if (mContext is AudioSettingViewInvoker) {
          val invoker = mContext as AudioSettingViewInvoker
          val selected = mixtureHolder.selectedMixture
          invoker.showAudioSettings(selected, 0)
        }
      }

      binding.play.id -> {
        togglePlayback()
      }

      binding.visibility.id -> {
        val handler = mContext as? MainEventHandler
        val visibilityView = binding.visibility
        val topView = binding.topContentFadeOnBlend
        val searchBox = binding.searchBox
        val toolbar = binding.audioToggleToolbar
        val holder = bottomPanelAnimator

        // The flag flips first. The old label fade and any pending timer are cancelled, so rapid
        // taps do not stack animations or timers.
        holder.running = !holder.running
        holder.animator?.cancel()
        val pendingTimer = holder.timer
        val panelHandler = holder.handler
        if (pendingTimer != null) {
          panelHandler.removeCallbacks(pendingTimer)
          holder.timer = null
        }

        if (holder.running) {
          visibilityView.text = getString(2131886137)
          visibilityView.alpha = 1.0f
          if (handler != null) {
            ViewSlideAnimator.slideOut(
              (handler as MainActivity).binding.gradientOverlay,
              300L,
              0L,
              ViewSlideAnimator.decelerateInterpolator,
              null
            )
          }
          // Top and bottom views share one IncrementAction that counts finished animations against
          // the total of three.
          val topViews = listOf<View>(topView)
          val bottomViews = listOf<View>(searchBox, toolbar)
          val interpolator = ViewSlideAnimator.decelerateInterpolator
          val finishedCount = Ref.IntRef()
          val total = topViews.size + bottomViews.size
          if (total != 0) {
            val onEnd = IncrementAction(finishedCount, total)
            topViews.forEachIndexed { index, view ->
              val delay = index * 80L
              // Any animator still running on this view is cancelled first, so a hide and a show
              // never drive the same view at once.
              ViewSlideAnimator.activeAnimators[view]?.cancel()
              // Slide the view up by its parent's height while fading it out
              val targetY = -(view.parent as ViewGroup).height.toFloat()
              val set = AnimatorSet()
              set.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", view.translationY, targetY),
                ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0.0f)
              )
              set.setDuration(600L)
              set.interpolator = interpolator
              set.startDelay = delay
              set.addListener(HideAnimatorListener(view, onEnd))
              ViewSlideAnimator.activeAnimators[view] = set
              set.start()
            }
            // Staggered by index: the search box starts at once and the toolbar 80 ms later.
            bottomViews.forEachIndexed { index, view ->
              ViewSlideAnimator.slideOut(view, 600L, index * 80L, interpolator, onEnd)
            }
          }
          // Kept in holder.timer so the next tap or onDestroy can remove it before its 3000 ms
          // delay ends.
          val hideTimer = DelayedRunnable(16, holder, visibilityView)
          holder.timer = hideTimer
          panelHandler.postDelayed(hideTimer, 3000L)
        } else {
          visibilityView.text = getString(2131886381)
          // Stored in holder.animator so the next tap can cancel this 620 ms fade.
          val fade = ObjectAnimator.ofFloat(visibilityView, "alpha", visibilityView.alpha, 1.0f)
          fade.setDuration(620L)
          fade.interpolator = holder.interpolator
          fade.start()
          holder.animator = fade
          if (handler != null) {
            ViewSlideAnimator.slideIn(
              (handler as MainActivity).binding.gradientOverlay,
              300L,
              0L,
              ViewSlideAnimator.decelerateInterpolator,
              null
            )
          }
          val topViews = listOf<View>(topView)
          val bottomViews = listOf<View>(searchBox, toolbar)
          val interpolator = ViewSlideAnimator.decelerateInterpolator
          val finishedCount = Ref.IntRef()
          val total = topViews.size + bottomViews.size
          if (total != 0) {
            val onEnd = IncrementAction(finishedCount, total)
            topViews.forEachIndexed { index, view ->
              val delay = index * 80L
              ViewSlideAnimator.activeAnimators[view]?.cancel()
              // Made visible before animating, so the view can be seen while it returns to
              // translationY 0 and alpha 1.
              view.visibility = View.VISIBLE
              val set = AnimatorSet()
              set.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", view.translationY, 0.0f),
                ObjectAnimator.ofFloat(view, "alpha", view.alpha, 1.0f)
              )
              set.setDuration(540L)
              set.interpolator = interpolator
              set.startDelay = delay
              set.addListener(ShowAnimatorListener(view, onEnd))
              ViewSlideAnimator.activeAnimators[view] = set
              set.start()
            }
            bottomViews.forEachIndexed { index, view ->
              ViewSlideAnimator.slideIn(view, 540L, index * 80L, interpolator, onEnd)
            }
          }
        }
      }
    }
  }

  /**
   * Shows the scenes as an endless carousel of their videos, one a page: a swipe settles on the next
   * scene, which becomes the selected mix; it starts at the scene last selected.
   */
  private fun showScenes(scenes: List<MixtureAudioInfo>) {
    // Only the first non-empty list builds the carousel; later emissions are ignored once an
    // adapter exists.
    if (scenes.isEmpty() || mixtureHolder.adapter != null) return
    mixtureList.addAll(scenes)
    val recyclerView = binding.sceneList
    val onSelected = ActionLambda(1, this, binding)
    recyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
    mixtureHolder.adapter = InfiniteAdapter(mixtureList)
    recyclerView.adapter = mixtureHolder.adapter
    mixtureHolder.snapHelper.attachToRecyclerView(recyclerView)
    mixtureHolder.edgeGuard = EdgeSlopTouchInterceptor(recyclerView).also { recyclerView.addOnItemTouchListener(it) }
    recyclerView.addOnScrollListener(SceneScrollListener(mixtureHolder, mixtureList, { onSelected(it) }, {}))
    // The carousel starts far from both ends, on the saved scene.
    val saved = ViewEffectsHelper.defaultMMKV.decodeInt("key_current_selected_scene", 0).coerceIn(0, mixtureList.size - 1)
    val middle = Int.MAX_VALUE / 2
    // middle is 1073741823; with 5 scenes, middle % 5 is 3, so the start is 1073741820 + saved,
    // whose remainder modulo 5 is the saved index.
    recyclerView.scrollToPosition(middle - middle % mixtureList.size + saved)
    // Posted so the snap runs after the scroll has been laid out.
    recyclerView.post(SnapToCenterRunnable(mixtureHolder, recyclerView, mixtureList, onSelected, {}))
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the pending hide timer and stops the label fade, so neither runs after the fragment
    // is destroyed.
    bottomPanelAnimator.run {
      timer?.let { handler.removeCallbacks(it) }
      animator?.cancel()
    }
    mixPresenter?.execute()
  }
}
