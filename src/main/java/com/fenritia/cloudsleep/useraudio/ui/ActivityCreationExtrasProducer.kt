/*
 * Returns the caller's extras when its producer exists and yields non-null, otherwise the host
 * activity's default creation extras, which needs an attached fragment.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
