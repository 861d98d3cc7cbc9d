package app.asset

import android.content.pm.PackageManager
import appcontext.AppContextHolder

/**
 * The distribution channel that analytics report: the application's "CHANNEL" meta-data, or
 * [DEFAULT_CHANNEL] for a build that names none.
 */
object ChannelProvider {

    const val DEFAULT_CHANNEL = "official"

    @JvmStatic
    val channelCode: String
        get() {
            val context = AppContextHolder.context ?: return DEFAULT_CHANNEL
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return info.metaData?.getString("CHANNEL")?.takeIf { it.isNotBlank() } ?: DEFAULT_CHANNEL
        }

    @JvmStatic
    fun getChannel(): String = channelCode
}
