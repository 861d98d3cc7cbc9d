package com.tellalor.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.tellalor.mvp.Action
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Marker

/**
 * Base of the app's screens: inflates [VB] through [bindingInflater], creates the presenter (or view
 * model) of type [P] and, for an MVP presenter, attaches this screen as its view [V].
 *
 * onCreate runs, in order: setupWindow, the content view, setupSystemBars, the presenter,
 * loadExtras, initView, initViews, setupListeners, initData, loadUserInfo. The presenter's
 * [Action.execute] releases it in onDestroy.
 */
abstract class BaseVBActivity<VB : ViewBinding, V, P> : AppCompatActivity() {

    abstract val bindingInflater: (LayoutInflater) -> VB

    lateinit var binding: VB

    private var presenterInstance: Any? = null

    @Suppress("UNCHECKED_CAST")
    val presenter: P
        get() = presenterInstance as P

    /** The MVP presenter (or any [Action]) of this screen; screens with a view model leave it null. */
    open fun createPresenter(): Any? = null

    /** The view model of this screen, for screens without a presenter. */
    open fun createViewModel(): Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setupWindow()
        super.onCreate(savedInstanceState)
        binding = bindingInflater(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()
        presenterInstance = createPresenter() ?: createViewModel()
        val presenter = presenterInstance
        if (presenter is BasePresenter<*, *> && this is Marker) {
            presenter.attach(this)
        }
        loadExtras()
        initView()
        initViews()
        setupListeners()
        initData()
        loadUserInfo()
    }

    override fun onDestroy() {
        (presenterInstance as? Action)?.execute()
        super.onDestroy()
    }

    /** Before the content view is set: window flags and colours. */
    open fun setupWindow() {}

    /** After the content view is set: status and navigation bar styling. */
    open fun setupSystemBars() {}

    open fun showsBackButton(): Boolean = false

    /** Reads the starting intent's extras. */
    open fun loadExtras() {}

    open fun initView() {}

    open fun initViews() {}

    open fun setupListeners() {}

    open fun initData() {}

    /** Last in onCreate: screens that show the signed-in user load it here. */
    open fun loadUserInfo() {}
}
