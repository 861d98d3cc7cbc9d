package com.fenritia.cloudsleep.main.sounds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tellalor.adapter.GridSpacingItemDecoration
import com.fenritia.cloudsleep.service.AudioConflictManager
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import app.media.DimenUtils
import com.fenritia.cloudsleep.models.AudioItemBean

class SoundTabFragment(): BaseSoundsFragment() {

    @JvmField
    var adapter: AudioRecyclerAdapter? = null
    @JvmField
    var items: List<AudioItemBean>? = null
    private var hasAnimated = false
    var audioViewModel: SoundsSharedAudioViewModel? = null

    val conflictViewModel: AudioConflictManager by activityViewModels()

    private var presenterGiven = false

    /**
     * Stores the constructor arguments in the base fields so createPresenter can return the
     * presenter. The tab also goes into the arguments, which a page restored by the system keeps.
     */
    constructor(presenter: SoundsPresenter, tabPosition: Int) : this() {
        presenter2 = presenter
        this.tabPosition = tabPosition
        presenterGiven = true
        arguments = Bundle().apply { putInt("tab_position", tabPosition) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A page that the system makes again after a rotation has no presenter: it takes the
        // screen's shared catalogue and player, as the pagers give them to a new page.
        if (!presenterGiven) {
            presenter2 = SoundsPresenter(ViewModelProvider(requireActivity())[SharedViewModel::class.java])
            tabPosition = requireArguments().getInt("tab_position")
            audioViewModel = ViewModelProvider(requireActivity())[SoundsSharedAudioViewModel::class.java]
        }
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        adapter = AudioRecyclerAdapter(context = mContext)
        adapter!!.onItemClick = AudioItemClickHandler(this)
        binding.soundList.adapter = adapter
        // Four columns per row.
        val layoutManager = GridLayoutManager(context, 4)
        binding.soundList.layoutManager = layoutManager
        binding.soundList.addItemDecoration(GridSpacingItemDecoration(DimenUtils.dpToPx(75)))
        val recyclerView = binding.soundList
        // Walks up the ancestors to the enclosing ViewPager2. With none found, no touch
        // arbitration is installed.
        val viewPager = recyclerView.parent.let { parent ->
            var current = parent as? View
            while (current != null && current !is ViewPager2) {
                current = current.parent as? View
            }
            current as? ViewPager2
        }

        if (viewPager != null) {
            val touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
            var startX = 0f
            var startY = 0f
            recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = e.x
                            startY = e.y
                            // Claims the gesture at touch-down so the pager cannot take vertical
                            // scrolls or taps.
                            viewPager.requestDisallowInterceptTouchEvent(true)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = e.x - startX
                            val dy = e.y - startY
                            val horizontal = Math.abs(dx) > Math.abs(dy)
                            // Releases only when horizontal movement dominates and exceeds the
                            // slop. For example, dx=30 and dy=10 with a slop of 24 hand the swipe
                            // to the pager.
                            val pass = horizontal && Math.abs(dx) > touchSlop
                           if (pass) {
                                // 横向滑动超过阈值时交还给 ViewPager2
                                viewPager.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            // Always releases at gesture end so the next gesture starts unblocked.
                            viewPager.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    return false // 不拦截，让 RecyclerView 正常处理触摸
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                // Forwards only disallow=true upward. A child's release is ignored, so the move
                // and up branches alone decide when the pager regains touches.
                override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {
                    if (disallow) {
                        viewPager.requestDisallowInterceptTouchEvent(true)
                    }
                }
            })
        }
        presenter.observeAudioItems(this, AudioListObserver(this))
    }

    /** Whether this page is the selected one of its picker (the sleep picker names it isVisibleToUser). */
    var isActiveTab = false
    var isVisibleToUser: Boolean by ::isActiveTab

    fun tabCategoryId(): Int = tabPosition

    fun onSelected() {
        isActiveTab = true
        if (view != null) refreshVisibleState()
    }

    fun onTabSelected() = onSelected()

    /** Shows the entrance of the items once the page is first seen, and the current selection. */
    fun refreshVisibleState() {
        setMenuVisibility(true)
        adapter?.notifyDataSetChanged()
    }

    /** Takes the catalogue's current sounds again (the argument is unused: the whole catalogue is read). */
    @Suppress("UNUSED_PARAMETER")
    fun reloadItems(ignored: Any?) {
        presenter.getAudioItems()?.let { AudioListObserver(this).onChanged(it) }
    }

    /** Plays the sound [trackId] of this page unless it already plays. */
    fun selectAudioAndPlay(trackId: String) {
        val list = adapter?.items ?: return
        val index = list.indexOfFirst { it.audioId.toString() == trackId }.takeIf { it >= 0 } ?: return
        if (!list[index].isSelected) AudioItemClickHandler(this)(list[index], index)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Runs the entrance once, on first visibility. If the adapter is still null, hasAnimated
        // stays false so a later call can retry.
        if (menuVisible && !hasAnimated) {
            adapter?.let {
                hasAnimated = true
                // -1 lets position 0 pass the position > index check.
                it.animState.index = -1
                it.animState.enabled = true
                it.pageVisible = true
                it.notifyDataSetChanged()
            }
        }
    }
}
