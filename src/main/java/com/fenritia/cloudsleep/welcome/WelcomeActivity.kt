/*
 * Acts as a pass-through launch screen. onCreate starts MainActivity at once and finishes itself
 * with no transition animation, and back presses are ignored.
 */
package com.fenritia.cloudsleep.welcome

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Action
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.databinding.ActivityWelcomeBinding
import com.fenritia.cloudsleep.main.MainActivity
import common.CustomPresenter

class WelcomeActivity : BaseVBActivity<ActivityWelcomeBinding, Marker, Any>() {

    override fun createPresenter(): Action = CustomPresenter(1)

    override val bindingInflater: (LayoutInflater) -> ActivityWelcomeBinding
        get() = ActivityWelcomeBinding::inflate

    /**
     * Left empty because onCreate forwards straight to MainActivity.
     */
    override fun initView() {
    }

    override fun initData() {
    }

    override fun onBackPressed() {
        // Disabled back button on welcome screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        // finish follows startActivity so the welcome screen leaves the back stack;
        // overridePendingTransition(0, 0) afterwards suppresses the exit animation.
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }
}
