package com.fenritia.cloudsleep.main

import android.view.LayoutInflater
import com.fenritia.cloudsleep.databinding.ActivityMainBinding
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Marker

/**
 * The main screen, which WelcomeActivity opens.
 */
class MainActivity : BaseVBActivity<ActivityMainBinding, Marker, Any>() {

    override val bindingInflater: (LayoutInflater) -> ActivityMainBinding
        get() = ActivityMainBinding::inflate
}
