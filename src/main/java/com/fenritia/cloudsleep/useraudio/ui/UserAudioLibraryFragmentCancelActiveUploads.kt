/*
 * Wraps cancelActiveUploads as a zero-argument function bound to one fragment, so it can be passed
 * as a callback.
 */
package com.fenritia.cloudsleep.useraudio.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UserAudioLibraryFragmentCancelActiveUploads(receiver: Any) : FunctionReferenceImpl(0, receiver, UserAudioLibraryFragment::class.java, "cancelActiveUploads", "cancelActiveUploads()V", 0), () -> Any? {
    /**
     * The receiver must be a UserAudioLibraryFragment, or the cast throws.
     */
    override fun invoke() {
        (receiver as UserAudioLibraryFragment).cancelActiveUploads()
    }
}
