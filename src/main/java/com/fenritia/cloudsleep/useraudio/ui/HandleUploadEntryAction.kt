package com.fenritia.cloudsleep.useraudio.ui

private class HandleUploadEntryAction(
    private val fragment: UserAudioLibraryFragment,
) : () -> Unit {
    /**
     * Only hides the upload overlay; nothing is queued here.
     */
    override fun invoke() {
        fragment.hideUploadOverlay()
    }
}
