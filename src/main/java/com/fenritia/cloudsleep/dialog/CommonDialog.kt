/*
 * The dialog's look comes entirely from a serialized config in its arguments, while its callbacks
 * are plain fields that the caller sets. onCreateView reads the config once to fill in the texts
 * and to show or hide them. onStart reads it again to set the window's width and gravity. The
 * callback fields are not part of the arguments, so a dialog the framework recreates keeps its
 * texts but starts with null callbacks.
 */
package com.fenritia.cloudsleep.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fenritia.cloudsleep.R
import java.io.Serializable

/**
 * The app's confirm dialog: a title (with an optional small subtitle over it), a message and
 * confirm/cancel buttons, centred or at the bottom. The texts come in the arguments as a
 * [DialogConfig] under "arg_config"; the buttons run [onConfirm] / [onCancel] (and [listener] for
 * confirm), then close the dialog.
 */
class CommonDialog : DialogFragment() {

    /**
     * Runs before listener when confirm is tapped. A null value is skipped.
     */
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var listener: CommonDialogListener? = null

    enum class DialogPosition { CENTER, BOTTOM }

    data class DialogConfig(
        val message: String,
        val confirmText: String? = null,
        val cancelText: String? = null,
        val title: String? = null,
        val cancelable: Boolean = true,
        val dialogPosition: DialogPosition = DialogPosition.CENTER,
        val subtitle: String? = null
    ) : Serializable

    interface CommonDialogListener {
        fun onConfirmButtonClick(commonDialog: CommonDialog, button: View, tag: Any?)
    }

    /**
     * The config is read from the arguments on every access. A missing bundle, a missing key or a
     * value of another type gives DialogConfig(""): an empty message, the layout's own button
     * texts, centred and cancelable.
     */
    private val config: DialogConfig
        get() = (arguments?.getSerializable("arg_config") as? DialogConfig) ?: DialogConfig("")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_common, container, false)
        // The config is copied once so this method deserializes the arguments only a single time.
        val config = config
        // Sets whether the back key and touches outside close the dialog. With false, the user can
        // close it only with the buttons.
        isCancelable = config.cancelable
        view.requireViewById<TextView>(R.id.tvTitle).apply {
            text = config.title
            // A null or empty title hides the view, so no blank line takes up space. The subtitle
            // below follows the same rule.
            visibility = if (config.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.requireViewById<TextView>(R.id.tvSubtitle).apply {
            text = config.subtitle
            visibility = if (config.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.requireViewById<TextView>(R.id.tvMessage).text = config.message
        view.requireViewById<TextView>(R.id.tvConfirm).apply {
            // A null confirmText keeps whatever text the layout gives the button. The cancel
            // button below follows the same rule.
            config.confirmText?.let { text = it }
            // On confirm, onConfirm runs first, then listener, then the dialog closes. The
            // listener receives the fragment's tag, the one given to show, so one listener can
            // tell several dialogs apart.
            setOnClickListener { button ->
                onConfirm?.invoke()
                listener?.onConfirmButtonClick(this@CommonDialog, button, this@CommonDialog.tag)
                // dismissAllowingStateLoss still closes the dialog when a click arrives after
                // state was saved, where plain dismiss would throw.
                dismissAllowingStateLoss()
            }
        }
        view.requireViewById<TextView>(R.id.tvCancel).apply {
            config.cancelText?.let { text = it }
            setOnClickListener {
                onCancel?.invoke()
                dismissAllowingStateLoss()
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // The window exists only once the dialog has been created, so its size and gravity are
            // set here. Width fills the screen, height wraps the content, and only BOTTOM moves it
            // off centre.
            window.setGravity(if (config.dialogPosition == DialogPosition.BOTTOM) Gravity.BOTTOM else Gravity.CENTER)
        }
    }
}
