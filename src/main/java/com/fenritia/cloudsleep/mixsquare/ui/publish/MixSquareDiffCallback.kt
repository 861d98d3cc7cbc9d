/*
 * Tells DiffUtil how two AudioListItem lists differ: rows match by audio key, and matched rows
 * count as unchanged only when fully equal.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.recyclerview.widget.DiffUtil

/**
 * Takes the new list first, then the old.
 */
class MixSquareDiffCallback(
  private val newList: List<AudioListItem>,
  private val oldList: List<AudioListItem>,
) : DiffUtil.Callback() {

  override fun getOldListSize() = oldList.size

  override fun getNewListSize() = newList.size

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
    oldList[oldItemPosition].item.audioKey() == newList[newItemPosition].item.audioKey()

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
    oldList[oldItemPosition] == newList[newItemPosition]
}
