/*
 * Reacts to each new audio list in one of two ways chosen by flag. With flag 0, obj is cast to
 * MainPresenter and a likes observer wrapping the list is attached to the presenter's likes
 * LiveData, scoped to MainActivity. With any other flag, obj is cast to SceneFragment, the list
 * becomes its scene items, and the scene presenter links pending items to them.
 */
package com.fenritia.cloudsleep.main

import androidx.lifecycle.Observer
import com.tellalor.net.time.ObserverAdapter
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.main.scene.ScenePresenter
import com.fenritia.cloudsleep.models.AudioItemBean

class AudioListObserver(
    val obj: Any,
    val flag: Int
) : Observer<List<AudioItemBean>> {
    // 移除上一次添加的收藏观察者
    private var removeLikesObserver: (() -> Unit)? = null

    override fun onChanged(audioList: List<AudioItemBean>) {
        when (flag) {
            0 -> {
                // 获取收藏列表的LiveData
                var likesData = (obj as MainPresenter).likeManager?.getLikesData()
                // 观察数据变化
                removeLikesObserver?.invoke()
                val likesObserver = ObserverAdapter(
                    1,
                    MainPageUpdater(
                        1,
                        obj,
                        audioList
                    )
                )
                likesData?.observe(
                    obj.view as MainActivity,
                    likesObserver
                )
                // Only one likes observer stays attached: the next onChanged removes this one
                // before adding a replacement built around the newer list.
                removeLikesObserver = { likesData?.removeObserver(likesObserver) }
            }

            else -> {
                // 更新场景基础数据
                (obj as SceneFragment).sceneItems = audioList
                // 将待处理的数据链接到场景数据
                (obj.presenter as ScenePresenter).linkUniqueBeans(obj.pendingItems, obj.sceneItems)
            }
        }
    }
}
