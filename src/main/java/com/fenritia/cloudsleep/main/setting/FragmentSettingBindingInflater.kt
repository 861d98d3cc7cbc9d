/*
 * Inflates the settings fragment layout and builds its binding. The root is inflated unattached
 * and is added to the container only when the flag is set. Each required child view is then looked
 * up by id in a fixed order. Every lookup must succeed before the binding is created, and some
 * found views are only checked for presence and are not passed on. The first missing view stops
 * the chain and raises a NullPointerException naming that view's resource.
 */
package com.fenritia.cloudsleep.main.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import binding.FragmentBindingInflater
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.FragmentSettingBinding
import com.fenritia.cloudsleep.view.SettingItemLinearView

/**
 * FragmentSettingBinding's inflate(inflater, parent, attachToParent), wherever a
 * FragmentBindingInflater is expected.
 */
internal object FragmentSettingBindingInflater : FragmentBindingInflater {
    /**
     * z decides attachment. The container must be non-null whenever z is true.
     */
    override fun invoke(inflater: LayoutInflater, container: ViewGroup?, z: Boolean): FragmentSettingBinding {
        // With attachToRoot false, inflate returns the layout's own root rather than the
        // container, and the ConstraintLayout cast at the end relies on that.
        val root = inflater.inflate(R.layout.fragment_setting, container, false)
        if (z) {
            // The non-null assertion throws a NullPointerException if z is true but the container
            // is null.
            container!!.addView(root)
        }
        // Holds the id of the view looked up last, reported if it is missing
        var missingId = 2131361882
        // Each level sets missingId to the next id before its lookup, so a failure reports exactly
        // the view that was absent. A layout lacking both this view and a later one reports only
        // this first one.
        if (ViewBindings.findChildViewById<LinearLayout>(root, 2131361882) != null) {
            missingId = 2131361884
            val version = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131361884)
            if (version != null) {
                missingId = 2131361916
                val musicSwitch = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131361916)
                if (musicSwitch != null) {
                    missingId = 2131362070
                    val helpFeedback = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131362070)
                    if (helpFeedback != null) {
                        missingId = 2131362127
                        val audioPlayWay = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131362127)
                        if (audioPlayWay != null) {
                            missingId = 2131362128
                            // This is a presence-only check: the view must exist in the layout,
                            // but it is not one of the binding's constructor arguments.
                            if (ViewBindings.findChildViewById<LinearLayout>(root, 2131362128) != null) {
                                missingId = 2131362153
                                val userDelete = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131362153)
                                if (userDelete != null) {
                                    missingId = 2131362296
                                    // This is a presence-only check like the others whose result
                                    // is not kept, and the chain still stops here if the view is
                                    // absent.
                                    if (ViewBindings.findChildViewById<ConstraintLayout>(root, 2131362296) != null) {
                                        missingId = 2131362363
                                        val userLogout = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131362363)
                                        if (userLogout != null) {
                                            missingId = 2131362435
                                            if (ViewBindings.findChildViewById<LinearLayout>(root, 2131362435) != null) {
                                                missingId = 2131362436
                                                val solmeZo = ViewBindings.findChildViewById<SettingItemLinearView>(root, 2131362436)
                                                if (solmeZo != null) {
                                                    missingId = 2131362524
                                                    val userName = ViewBindings.findChildViewById<TextView>(root, 2131362524)
                                                    if (userName != null) {
                                                        missingId = 2131362546
                                                        val userAvatar = ViewBindings.findChildViewById<ImageView>(root, 2131362546)
                                                        if (userAvatar != null) {
                                                            missingId = 2131362547
                                                            // This check and the next one only confirm that the
                                                            // two text views exist. Neither view reaches the
                                                            // binding.
                                                            if (ViewBindings.findChildViewById<TextView>(root, 2131362547) != null) {
                                                                missingId = 2131362548
                                                                if (ViewBindings.findChildViewById<TextView>(root, 2131362548) != null) {
                                                                    // The root comes first, followed by the nine kept
                                                                    // views in lookup order. The cast throws a
                                                                    // ClassCastException if the layout's root is not a
                                                                    // ConstraintLayout.
                                                                    return FragmentSettingBinding(
                                                                        root as ConstraintLayout,
                                                                        version,
                                                                        musicSwitch,
                                                                        helpFeedback,
                                                                        audioPlayWay,
                                                                        userDelete,
                                                                        userLogout,
                                                                        solmeZo,
                                                                        userName,
                                                                        userAvatar
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed lookup falls through to here. getResourceName turns the id into its
        // package:type/name form, and it throws a NotFoundException itself if the resources do not
        // know the id.
        throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(missingId)))
    }
}
