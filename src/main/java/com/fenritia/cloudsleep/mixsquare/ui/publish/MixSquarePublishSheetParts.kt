package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Hands each new text of a field to [onChanged]. */
class SceneTextWatcher(private val onChanged: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = onChanged(s?.toString().orEmpty())
}

/** Renders the scene sheet's tags once its grid has a width, then stops listening. */
class SceneLayoutChangeListener(private val sheet: MixSquarePublishSceneSheet) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        if (v.width <= 0 || sheet.view == null) return
        v.removeOnLayoutChangeListener(this)
        v.post { if (sheet.view != null) sheet.renderCurrentState() }
    }
}

/** The views of one scene tag. */
class SceneItemViews(val rootView: View, val iconView: ImageView, val labelView: TextView)

/** Loads the story sheet's cover preview into [view], one target at a time. */
class CoverImageLoader(val view: ImageView) {
    val requestManager: RequestManager = Glide.with(view)
    var currentTarget: CoverPreviewTarget? = null
    var retainedTarget: CoverPreviewTarget? = null

    fun cancel() {
        currentTarget?.let { requestManager.clear(it) }
        currentTarget = null
    }
}

/** The cover preview's image target: shows the loaded image and keeps the target that showed it. */
class CoverPreviewTarget(
    private val loader: CoverImageLoader,
    private val onLoaded: () -> Unit,
    width: Int,
    height: Int,
) : CustomTarget<Drawable>(width.coerceAtLeast(1), height.coerceAtLeast(1)) {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        if (loader.currentTarget !== this) return
        loader.view.setImageDrawable(resource)
        loader.retainedTarget = this
        onLoaded()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        if (loader.retainedTarget === this) loader.view.setImageDrawable(placeholder)
    }
}
