/*
 * Turns scroll state changes of the scene carousel into selection updates. While dragging or
 * settling it turns outline clipping on. When scrolling stops it finds the snapped item, maps its
 * adapter position onto the scene list, saves that index in MMKV, updates the controller's
 * selected mixture and calls the callbacks, then refreshes the visible video sizes.
 */
package com.fenritia.cloudsleep.utils

import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.main.InfiniteAdapter
import com.fenritia.cloudsleep.models.MixtureAudioInfo

class SceneScrollListener(
    private val viewState: MixturePagerController,
    private val scenes: ArrayList<MixtureAudioInfo>,
    private val onSceneSelected: (MixtureAudioInfo) -> Unit,
    private val onScrollSettled: () -> Unit
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // 滚动结束，处理选中状态
                viewState.adapter?.setOutlineClip(rv, false)
                val snapView = viewState.snapHelper.findSnapView(rv.layoutManager)
                if (snapView != null) {
                    val vh = rv.getChildViewHolder(snapView)
                    if (vh is InfiniteAdapter.VH && vh.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                        val adapterPosition = vh.bindingAdapterPosition
                        // The adapter repeats the list, so the position is folded back with
                        // modulo, e.g. five scenes and adapter position 12 give scene 2.
                        val realPosition = adapterPosition % scenes.size

                        // 使用默认MMKV保存选中位置
                        ViewEffectsHelper.defaultMMKV.encode("key_current_selected_scene", realPosition)

                        // 选中场景变化时回调
                        if (viewState.selectedMixture != scenes[realPosition]) {
                            val selected = scenes[realPosition]
                            viewState.selectedMixture = selected
                            onSceneSelected(selected)
                        }
                        // 滚动停止回调
                        onScrollSettled()

                        // 重新绑定可见的Holder
                        viewState.adapter?.updateVideoSizes(rv)
                    }
                }
            }
            RecyclerView.SCROLL_STATE_DRAGGING,
            RecyclerView.SCROLL_STATE_SETTLING -> {
                // 拖动或惯性滑动中
                viewState.adapter?.setOutlineClip(rv, true)
            }
        }
    }
}
