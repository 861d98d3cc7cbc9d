/*
 * Feeds a RecyclerView an endless cycle of videos: getItemCount reports Int.MAX_VALUE and each
 * position reads items[position % items.size], so items must not be empty. Every bind builds a
 * fresh looping ExoPlayer and stores it in AppGlobals.registry keyed by the holder, releasing that
 * holder's previous player first; onViewRecycled detaches it, releases it and removes the entry.
 * Outline clipping and the per-URL resize mode and padding are applied on each bind, and
 * setOutlineClip and updateVideoSizes reapply them to children already on screen.
 */
package com.fenritia.cloudsleep.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

import androidx.recyclerview.widget.RecyclerView
import appcontext.AppContextHolder

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.MixtureAudioInfo

/**
 * 视频列表适配器
 * @param items 视频列表数据
 */
class InfiniteAdapter(val items: ArrayList<MixtureAudioInfo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read on every bind, so holders bound after a setOutlineClip call also pick up the new state.
     */
    private var outlineClipEnabled =  // 轮廓裁剪开关状态
        false


    /**
     * 启用/禁用轮廓裁剪
     */
    fun setOutlineClip(recyclerView: RecyclerView, enabled: Boolean) {
        // An unchanged state does nothing; otherwise only attached children are updated here, and
        // holders bound later get the state in onBindViewHolder.
        if (this.outlineClipEnabled != enabled) {
            this.outlineClipEnabled = enabled

            // 立即刷新所有已绑定ViewHolder的视图属性
            for (i in 0..<recyclerView.childCount) {
                val view = recyclerView.getChildAt(i)
                val holder: RecyclerView.ViewHolder? = recyclerView.getChildViewHolder(view)
                if (holder is VH) {
                    val playerView = holder.playerView
                    if (this.outlineClipEnabled) {
                        playerView.outlineProvider = ClipOutlineProvider()
                        playerView.clipToOutline = true // 启用裁剪
                    } else {
                        playerView.outlineProvider = ViewOutlineProvider.BACKGROUND // 恢复默认
                        playerView.clipToOutline = false // 禁用裁剪
                    }
                }
            }
        }
    }

    /**
     * 按当前位置重新设置所有已绑定视图的视频尺寸
     */
    fun updateVideoSizes(recyclerView: RecyclerView) {
        for (i in 0..<recyclerView.childCount) {
            val holder: RecyclerView.ViewHolder? = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
            if (holder is VH) {
                // The virtual position is reduced modulo the list size; e.g. with 3 items,
                // position 7 reads items[1]. Only resize mode and padding change; the player is
                // left alone.
                val position = holder.bindingAdapterPosition
                holder.bindVideoUrl(items.get(position % items.size).videoUrl)
            }
        }
    }

    /**
     * VH
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val playerView: StyledPlayerView

        init {
            // The !! throws NullPointerException when the item layout has no player_view.
            playerView = view.findViewById<StyledPlayerView>(R.id.player_view)!!
        }

        /**
         * 根据视频地址设置缩放模式与内边距（video6 单独处理）
         */
        fun bindVideoUrl(url: String?) {
            // This is a substring test, so any URL containing that name takes this branch.
            if (url != null && url.contains("video6.mp4")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                // 设置 padding（水平为屏幕宽度的 1/8，垂直为其 1.33 倍）
                val displayMetrics =
                    itemView.getContext().resources.displayMetrics
                // E.g. a 1080-pixel-wide screen gives paddWidth 135 and paddHeight 179, since 135
                // × 1.33 = 179.55 is truncated by toInt.
                val paddWidth = (displayMetrics.widthPixels * 0.125f).toInt()
                val paddHeight = (paddWidth * 1.33f).toInt()

                playerView.setPadding(paddWidth, paddHeight, paddWidth, paddHeight)
            } else {
                // FILL and zero padding are set explicitly because a reused holder may still carry
                // the FIT padding from an earlier bind of that video.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)

                playerView.setPadding(0, 0, 0, 0)
            }
        }
    }

    init {
        // With stable IDs, getItemId must be consistent. Here IDs are the virtual positions
        // themselves.
        setHasStableIds(true) // 启用稳定ID（优化复用）
    }

    /**
     * The ID is the virtual position, so every visible position has its own ID.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong() // 基于虚拟位置
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as VH
        val item = items.get(position % items.size)
        // With no application context no player is built, but the outline and sizing below are
        // still applied.
        val app = AppContextHolder.appContext

        val mediaPath = item.videoUrl ?: ""

        if (app != null) {
            (AppGlobals.registry.get(vh) as ExoPlayer?)?.release()
            val player = ExoPlayer.Builder(app).build()
            // The single media item loops, and playWhenReady below starts playback as soon as
            // preparation finishes.
            player.setRepeatMode(Player.REPEAT_MODE_ONE)
            AppGlobals.registry.put(vh, player)
            vh.playerView.setPlayer(player)
            // 当前没有媒体项或地址不同时才重新设置并准备播放
            if (player.mediaItemCount == 0 ||
                player.currentMediaItem?.localConfiguration?.uri.toString() != mediaPath
            ) {
                player.setMediaItem(MediaItem.fromUri(mediaPath))
                player.prepare()
            }
            player.setPlayWhenReady(true)

            // Each bind builds a new player, so this method never adds two listeners to one
            // player.
            val listener =
                PlaybackListener(player)
            player.addListener(listener) // 创建并添加播放状态监听器
        }

        // 应用当前轮廓裁剪状态
        if (this.outlineClipEnabled) {
            vh.playerView.setOutlineProvider(ClipOutlineProvider())
            vh.playerView.setClipToOutline(true)
        } else {
            vh.playerView.setOutlineProvider(ViewOutlineProvider.BACKGROUND)
            vh.playerView.setClipToOutline(false)
        }

        vh.bindVideoUrl(item.videoUrl)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView: View? =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_video, parent, false)
        // checkNotNull throws IllegalStateException if inflation returned null.
        checkNotNull(itemView)
        return VH(itemView)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as VH
        super.onViewRecycled(vh)
        val adapterMap = AppGlobals.registry
        val player = adapterMap.get(vh) as ExoPlayer?
        if (player != null) {
            // 关键步骤：释放播放器以节省资源
            vh.playerView.setPlayer(null) // 切断视频输出
            player.release() // 完全释放播放器
            adapterMap.remove(vh) // 从缓存中移除
        }
    }

    override fun getItemCount(): Int {
        // Combined with the modulo in onBindViewHolder this gives an effectively endless list;
        // e.g. with 4 items, position 10 shows items[2].
        return Int.Companion.MAX_VALUE
    }
}
