package identity

import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import java.util.UUID

/**
 * The guest's id: made once on first use and kept in MMKV, so a guest's own data (drafts, the
 * discovery feed's owner) stays theirs across starts; requests carry it as a header. The tree also
 * names it device.GuestIdProvider, identity.GuestIdentity, headers.GuestIdProvider and
 * guest.GuestIdProvider; those callers point here.
 */
object GuestIdProvider {

    private const val KEY_GUEST_ID = "key_guest_id"
    private const val HEADER_GUEST_ID = "X-Guest-Id"

    @JvmStatic
    @Synchronized
    fun guestId(): String {
        val mmkv = ViewEffectsHelper.defaultMMKV
        mmkv.decodeString(KEY_GUEST_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also { mmkv.encode(KEY_GUEST_ID, it) }
    }

    /** The headers that identify the guest to the backend. */
    @JvmStatic
    fun getRequestHeader(): HashMap<String, String> = hashMapOf(HEADER_GUEST_ID to guestId())
}
