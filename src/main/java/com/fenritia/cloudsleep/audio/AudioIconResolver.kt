package com.fenritia.cloudsleep.audio

import android.content.Context

/** The sound library's and sleep picker's names for [AudioIcons]: a bundled drawable by key ("@drawable/x" too), or a remote image. */
object AudioIconResolver {
    fun resolveDrawable(context: Context, icon: String): Int = AudioIcons.resolveIconRes(context, icon)

    fun resolveIconRes(context: Context, icon: String): Int = AudioIcons.resolveIconRes(context, icon)

    fun isImageUrl(icon: String): Boolean = AudioIcons.isRemoteIcon(icon)

    fun isIconUrl(icon: String): Boolean = AudioIcons.isRemoteIcon(icon)
}
