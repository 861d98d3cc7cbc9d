/*
 * Handles the upload entry by hiding the fragment's upload overlay.
 */
package com.fenritia.cloudsleep.useraudio.ui

internal class HandleUploadEntryAction(
    private val fragment: UserAudioLibraryFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.hideUploadOverlay()
    }
}
