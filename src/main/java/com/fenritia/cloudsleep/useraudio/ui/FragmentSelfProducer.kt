/*
 * Hands back the same fragment it was built with, on every call.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.fragment.app.Fragment

class FragmentSelfProducer(
    private val fragment: Fragment,
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
