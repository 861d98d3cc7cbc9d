/*
 * Writes a value into the settings fragment's binding: text into userName for type 0, and an image
 * resource into userAvatar otherwise.
 */
package com.fenritia.cloudsleep.main.setting

import com.fenritia.cloudsleep.databinding.FragmentSettingBinding

// type 0 sets the text, any other type sets the image resource
class SettingViewUpdater(
    val fragment: SettingFragment,
    val type: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (type) {
            0 -> {
                val text = value as String?
                (fragment.binding as FragmentSettingBinding).userName.text = text
            }

            else -> {
                // The cast throws on null or a non-Int value.
                val id = value as Int
                (fragment.binding as FragmentSettingBinding).userAvatar.setImageResource(id)
            }
        }
    }
}
