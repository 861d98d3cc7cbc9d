package device

import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import java.util.UUID

/** This install's device id: made once on first use and kept in MMKV. */
object DeviceIdProvider {

    private const val KEY_DEVICE_ID = "key_device_id"

    @JvmStatic
    @Synchronized
    fun getDeviceId(): String {
        val mmkv = ViewEffectsHelper.defaultMMKV
        mmkv.decodeString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also { mmkv.encode(KEY_DEVICE_ID, it) }
    }
}
