package com.fenritia.cloudsleep.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

/**
 * The on/off switch of a setting row (SettingItemLinearView).
 */
class SwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Switch(context, attrs)
