package com.tellalor.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.tellalor.mvp.Action
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Marker

/**
 * Base of the app's tab fragments: inflates [VB] through [getBindingInflater], creates the presenter
 * [P] in onCreate (initPresenter) and attaches this fragment as its view, then runs initView and
 * initData once the view exists. The presenter's [Action.execute] releases it in onDestroy.
 */
abstract class BaseVBFragment<VB : ViewBinding, V : Marker, P> : Fragment(), Marker, View.OnClickListener {

    /** The host activity's context, set when the fragment is attached. */
    lateinit var mContext: Context

    lateinit var binding: VB

    private var presenterInstance: Any? = null

    @Suppress("UNCHECKED_CAST")
    val presenter: P
        @JvmName("presenterValue") get() = presenterInstance as P

    fun getPresenter(): P = presenter

    fun requireBinding(): VB = binding

    /** The binding's inflate(inflater, parent, attachToParent). */
    abstract fun getBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> ViewBinding

    open fun createPresenter(): Any? = null

    /** Creates the presenter and attaches this fragment to it; runs in onCreate. */
    open fun initPresenter() {
        presenterInstance = createPresenter()
        (presenterInstance as? BasePresenter<*, *>)?.attach(this)
    }

    open fun initView() {}

    open fun initData() {}

    override fun onClick(v: View) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPresenter()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = getBindingInflater()(inflater, container, false) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    override fun onDestroy() {
        (presenterInstance as? Action)?.execute()
        super.onDestroy()
    }
}
