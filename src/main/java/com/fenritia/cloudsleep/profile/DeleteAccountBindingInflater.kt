/*
 * Inflates the delete-account screen and builds its binding by looking up each child view by
 * resource id, passing them in constructor order. Every lookup goes through one helper that throws
 * when a view is absent, so a layout missing any required view fails here instead of later. Some
 * views are looked up only to confirm they exist.
 */
package com.fenritia.cloudsleep.profile

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityDeleteAccountBinding

internal fun inflateDeleteAccountBinding(inflater: LayoutInflater): ActivityDeleteAccountBinding {
    // With a null parent and no attach, the returned view is the layout's own root, which is cast
    // to ConstraintLayout for the binding.
    val root = inflater.inflate(R.layout.activity_delete_account, null, false)

    // Searches the root's descendants; on a null result the message names the id through
    // getResourceName.
    fun <T : View> find(idRes: Int): T =
        ViewBindings.findChildViewById<View>(root, idRes) as? T
            ?: throw NullPointerException(
                "Missing required view with ID: ${root.resources.getResourceName(idRes)}",
            )

    // Views checked inside `also` must exist in the layout but are not kept by the binding.
    return ActivityDeleteAccountBinding(
        root as ConstraintLayout,
        find<ImageView>(2131361847),
        find<LinearLayout>(2131361848),
        find<ImageView>(2131361963),
        find<TextView>(2131362078),
        find<LinearLayout>(2131362079),
        find<View>(2131362080).also { find<ScrollView>(2131362089) },
        find<TextView>(2131362310),
        find<LinearLayout>(2131362329).also { find<TextView>(2131362331) },
        find<TextView>(2131362620),
        find<ImageView>(2131362712),
        find<ImageView>(2131362713),
        find<ImageView>(2131362714),
        find<ImageView>(2131362715),
        find<ConstraintLayout>(2131362716),
        find<ConstraintLayout>(2131362717),
        find<ConstraintLayout>(2131362718),
        find<ConstraintLayout>(2131362719),
        find<View>(2131362720),
        find<LinearLayout>(2131362721).also {
            // These results are discarded; because arguments evaluate left to right, the first
            // missing view in this order is the one reported.
            find<TextView>(2131362722)
            find<TextView>(2131362723)
            find<TextView>(2131362724)
            find<TextView>(2131362725)
            find<TextView>(2131362726)
            find<TextView>(2131362727)
            find<TextView>(2131362728)
            find<TextView>(2131362729)
        },
        find<TextView>(2131362740),
        find<LinearLayout>(2131362969),
        find<View>(2131362970),
        find<TextView>(2131362971).also { find<TextView>(2131363036) },
    )
}
