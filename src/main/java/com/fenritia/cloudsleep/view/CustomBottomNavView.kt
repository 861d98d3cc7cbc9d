/*
 * A horizontal bottom navigation bar built from a list of BottomNavItem: setItems inflates one
 * icon-and-title view per item and selects the first, and each tap restyles the tapped item as
 * selected before reporting its index to onItemSelected. navItems and the container's children are
 * kept in the same order, so child i is always styled from navItems[i].
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.BottomNavItem

class CustomBottomNavView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val container: LinearLayout
    // Replaced on every setItems call; selectItem indexes it by child position.
    private val navItems = mutableListOf<BottomNavItem>()

    var onItemSelected: ((Int) -> Unit)? = null

    init {
        orientation = LinearLayout.VERTICAL
        inflate(context, R.layout.layout_custom_bottom_nav, this)
        container = findViewById(R.id.navContainer)

        container.orientation = LinearLayout.HORIZONTAL
    }

    fun setItems(items: List<BottomNavItem>) {
        container.removeAllViews()
        navItems.clear()
        navItems.addAll(items)

        val inflater = LayoutInflater.from(context)
        items.forEachIndexed { index, item ->
            val itemView = inflater.inflate(R.layout.item_bottom_nav, container, false)
            val icon = itemView.findViewById<ImageView>(R.id.navIcon)
            val title = itemView.findViewById<TextView>(R.id.navTitle)

            title.text = item.title
            icon.setImageResource(item.iconUnselected)

            title.setTextColor(context.getColor(R.color.text_secondary))
            container.addView(itemView)

            itemView.setOnClickListener {
                selectItem(index)
                // Called even when the tapped item was already selected, although selectItem then
                // changes nothing.
                onItemSelected?.invoke(index)
            }
        }


        // An empty list adds no views and makes no selection call.
        // Newly inflated views show nothing selected yet.
        selectedIndex = -1
        if (items.isNotEmpty()) {
            // Default selection to first item
            selectItem(0)
        }
    }

    // Repaints every child: the chosen one gets its selected icon and white text, the others their
    // unselected icon and secondary color. It returns early for the current index, which is why
    // setItems resets selectedIndex to -1 before selecting item 0.
    private fun selectItem(index: Int) {
        if (selectedIndex == index) return
        selectedIndex = index

        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            val icon = child.findViewById<ImageView>(R.id.navIcon)
            val title = child.findViewById<TextView>(R.id.navTitle)
            if (i == index) {
                icon.setImageResource(navItems[i].iconSelected)
                title.setTextColor(context.getColor(R.color.white))
            } else {
                icon.setImageResource(navItems[i].iconUnselected)
                title.setTextColor(context.getColor(R.color.text_secondary))
            }
        }
    }

    private var selectedIndex = -1
}
