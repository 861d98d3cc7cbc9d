package com.fenritia.cloudsleep.main.like

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** A remote chip icon: shown at full strength once loaded while its fragment is attached; the placeholder stays dimmed on failure. */
class IconRequestListener(private val mode: Int, private val fragment: Fragment, private val imageView: ImageView) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        if (mode == 1 && fragment.isAdded) {
            imageView.alpha = 1f
            imageView.setPadding(0, 0, 0, 0)
        }
        return false
    }
}
