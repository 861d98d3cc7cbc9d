/*
 * Holds the rows in items and leaves each row's binding to subclasses. On every bind it also sets
 * the row's click listeners. It keeps the RecyclerView it is attached to, because itemListener's
 * callbacks need the parent, so those callbacks fire only while the adapter is attached.
 */
package com.tellalor.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A list adapter over [items] whose rows are view bindings: subclasses make a row's binding
 * ([createBinding]) and fill it ([bindItem]). A row click goes to [itemListener] and [onItemClick].
 */
abstract class BaseRecyclerViewAdapter<VB : ViewBinding, T>(val context: Context?) :
    RecyclerView.Adapter<BaseRecyclerViewAdapter.BaseViewHolder>() {

    /**
     * onBindViewHolder casts this binding to VB, so createBinding must return the VB type that
     * bindItem expects.
     */
    class BaseViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    @JvmField
    var items: MutableList<T> = ArrayList()
    /**
     * The same list as items; setItems swaps in a new one, so a reference kept from before goes
     * stale.
     */
    val data: MutableList<T> get() = items

    var itemListener: OnRecyclerViewItemListener<T>? = null

    @JvmField
    var onItemClick: ((T, Int) -> Unit)? = null

    private var recyclerView: RecyclerView? = null

    abstract fun createBinding(parent: ViewGroup): ViewBinding

    abstract fun bindItem(binding: VB, item: T, position: Int)

    /** Replaces the rows with [list] (none for null). */
    @SuppressLint("NotifyDataSetChanged")
    open fun setItems(list: List<T>?) {
        // Copies the list, so later changes to the caller's list don't reach the adapter.
        items = if (list == null) ArrayList() else ArrayList(list)
        notifyDataSetChanged()
    }

    /** Appends [item] as the last row. */
    fun addItem(item: T) {
        items.add(item)
        // The index of the new last row: with 3 rows before, the insert is reported at 3.
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = BaseViewHolder(createBinding(parent))

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        bindItem(holder.binding as VB, item, position)
        holder.itemView.setOnClickListener { view ->
            val at = holder.bindingAdapterPosition
            // NO_POSITION while the row is being removed or before the layout catches up.
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            // itemListener is called only while attached; onItemClick is called either way.
            recyclerView?.let { itemListener?.onItemClick(it, view, items[at], at) }
            onItemClick?.invoke(items[at], at)
        }
        holder.itemView.setOnLongClickListener { view ->
            val at = holder.bindingAdapterPosition
            val parent = recyclerView
            // The long click is consumed only when the adapter is attached and itemListener
            // exists; otherwise false passes the event on.
            if (at != RecyclerView.NO_POSITION && parent != null && itemListener != null) {
                itemListener?.onItemLongClick(parent, view, items[at], at)
                true
            } else {
                false
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared so a detached adapter no longer passes a stale parent to itemListener.
        this.recyclerView = null
    }
}
