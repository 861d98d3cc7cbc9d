/*
 * Shows a dialog that closes on an outside tap and hosts a single content fragment inside a plain
 * FrameLayout. onCreateView supplies the container, onViewCreated adds the content fragment into
 * it with this dialog's own arguments, and onStart then sizes the window to full width and 70% of
 * the screen height.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment

/**
 * The sleep monitor's sound picker: a dialog holding [SleepSoundPickerContentFragment] (favourites,
 * the catalogue's categories and the user's own audio); its "running" argument is handed on.
 */
class SleepSoundPickerDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { setCanceledOnTouchOutside(true) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = CONTENT_ID }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the content fragment itself, so the
        // tag lookup stops a second copy from being added.
        if (childFragmentManager.findFragmentByTag(CONTENT_TAG) == null) {
            // commitNow runs the transaction at once, so the content fragment is attached before
            // onViewCreated returns.
            childFragmentManager.beginTransaction()
                .replace(CONTENT_ID, SleepSoundPickerContentFragment().apply { arguments = this@SleepSoundPickerDialogFragment.arguments }, CONTENT_TAG)
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        // On a 2000 px tall display this gives 1400 px, and toInt drops any fraction.
        val height = (resources.displayMetrics.heightPixels * 0.7f).toInt()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    companion object {
        const val CONTENT_TAG = "sleep_sound_picker_content"
        /**
         * The same id must be used by onCreateView and the replace call, or the transaction finds
         * no container.
         */
        private val CONTENT_ID = android.R.id.custom
    }
}
