/*
 * Gives dialog fragments a view-binding content view. onCreateView stores the subclass's binding
 * and returns its root. onViewCreated runs setupViews after that, so setupViews can use binding.
 */
package com.tellalor.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

/**
 * Base of the app's dialogs: inflates [VB] through [inflateBinding] as the dialog's content, then
 * runs [setupViews].
 */
abstract class BaseDialogFragment<VB : ViewBinding> : DialogFragment() {

    /**
     * Reading this before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB

    /**
     * The container may be null; the binding's root becomes the dialog's content.
     */
    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    open fun setupViews() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = inflateBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
