/*
 * A settings row that reads its text, colors, icon, divider and switch flags from XML attributes,
 * then inflates its layout and copies those values into the views once. Only rightText and
 * switchButtonVisible have setters that reach the views after construction; the other properties
 * affect only that first setup. The switch, when shown, replaces the right-hand text, and its
 * checked changes go to onSwitchButtonClick.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenritia.cloudsleep.R

class SettingItemLinearView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    var leftText = ""
    var rightText = ""
        set(value) {
            field = value
            rightTextView?.text = value // 自动同步右侧 TextView 文本
        }
    var leftTextColor = 0
    var rightTextColor = 0

    var leftIcon: Drawable? = null
    var lineVisible = false
    /**
     * During init the switch is still null, so this setter only stores the flag, which
     * setResources then uses for visibility; later assignments set the switch's checked state.
     */
    var switchButtonVisible = false
        set(value) {
            field = value
            settingSwitchButton?.setChecked(value)
        }

    var rightTextView: TextView? = null
    var settingSwitchButton: SwitchButton? = null

    /**
     * Read at each check change, so assigning a new lambda after setup takes effect; it starts as
     * a no-op.
     */
    var onSwitchButtonClick: (Boolean) -> Unit

    init {
        // These color defaults are always replaced by the attribute reads below, whose fallback
        // for both colors is gray.
        leftTextColor = ContextCompat.getColor(context, R.color.black)
        rightTextColor = ContextCompat.getColor(context, R.color.gray)
        onSwitchButtonClick = {}


        // Index arguments follow the order of `R.styleable.SettingItemLinearView`. The array is
        // recycled after the reads.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemLinearView, DEFAULT_FLAGS, DEFAULT_FLAGS)
        typedArray.run {
            leftText = getString(1) ?: ""
            rightText = getString(4) ?: ""
            leftTextColor = getColor(2, ContextCompat.getColor(context, R.color.gray))
            rightTextColor = getColor(5, ContextCompat.getColor(context, R.color.gray))

            leftIcon = getDrawable(0)

            lineVisible = getBoolean(3, false)
            switchButtonVisible = getBoolean(6, false)
            recycle()
        }

        // use LayoutInflater inflate view
        val layout: View = LayoutInflater.from(getContext()).inflate(
            R.layout.layout_setting_item_linear_view,
            null
        )
        // Inflated without a parent, so the XML root's layout params are not applied; the row is
        // given full width and content height here.
        addView(layout, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        setResources(layout)
    }

    /**
     * Set resources
     */
    private fun setResources(view: View) {
        // findView by id
        val leftTextView = view.findViewById<View>(R.id.leftTextView) as TextView
        rightTextView = view.findViewById<TextView>(R.id.rightTextView)
        val leftIconView = view.findViewById<View>(R.id.leftIcon) as ImageView
        val lineView = view.findViewById<View>(R.id.lineView) as View
        settingSwitchButton = view.findViewById<SwitchButton>(R.id.settingSwitchButton)


        // view value update
        leftTextView.text = leftText
        rightTextView?.text = rightText
        leftTextView.setTextColor(leftTextColor)
        rightTextView?.setTextColor(rightTextColor)

        leftIconView.setImageDrawable(leftIcon)
        lineView.visibility = if (lineVisible) { VISIBLE } else { GONE }
        settingSwitchButton?.visibility = if (switchButtonVisible) { VISIBLE } else { GONE }
        // The switch and the right text are mutually exclusive: showing one hides the other.
        rightTextView?.visibility = if (switchButtonVisible) { GONE } else { VISIBLE }


        settingSwitchButton?.setOnCheckedChangeListener { _, isChecked -> onSwitchButtonClick(isChecked) }
    }
}

/**
 * Zero as both defStyleAttr and defStyleRes means no default style is looked up.
 */
private const val DEFAULT_FLAGS = 0
