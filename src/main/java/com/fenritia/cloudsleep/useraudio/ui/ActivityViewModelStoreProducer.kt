/*
 * Returns the host activity's ViewModelStore, so ViewModels kept there outlive this fragment and
 * are shared.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
