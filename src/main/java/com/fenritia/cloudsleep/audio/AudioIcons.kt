package com.fenritia.cloudsleep.audio

import android.content.Context

/** Where a sound's icon comes from: a drawable the app ships under the icon's key, or a remote image. */
object AudioIcons {
    /** The bundled drawable named [name] (a sound key such as "is_rain"), or 0. */
    fun resolveIconRes(context: Context, name: String): Int {
        val key = name.trim().substringAfterLast('/').substringBeforeLast('.')
        if (key.isEmpty() || !key.all { it.isLetterOrDigit() || it == '_' }) return 0
        return context.resources.getIdentifier(key, "drawable", context.packageName)
    }

    fun isRemoteIcon(value: String): Boolean =
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)
}
