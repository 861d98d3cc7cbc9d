package com.fenritia.cloudsleep.membership

internal class ResolveIndexIndexOfIdentity(
    private val receiver: MixSquarePublishSubmitCoordinator,
) : (String) -> Int {
    // Looks the identity up in the primary list first, then falls back to the second list.
    override fun invoke(p0: String): Int {
        // Gives -1 when in neither list; fallback indices aren't offset, so both ranges overlap.
        return MixSquarePublishSubmitCoordinator.primaryIdentities.indexOf(p0)
            .takeIf { it >= 0 }
            ?: MixSquarePublishSubmitCoordinator.fallbackIdentities.indexOf(p0)
    }
}
