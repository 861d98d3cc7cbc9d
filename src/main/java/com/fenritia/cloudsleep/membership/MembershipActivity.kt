package com.fenritia.cloudsleep.membership

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** The membership page: the products to buy, checkout and the order's outcome. */
class MembershipActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FEATURE = "extra_membership_feature"
        const val EXTRA_SOURCE = "extra_membership_source"

        fun newIntent(context: Context, feature: String? = null, source: String? = null): Intent =
            Intent(context, MembershipActivity::class.java)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_SOURCE, source)
    }
}
