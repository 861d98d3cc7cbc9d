/*
 * Shows a dialog of existing device sessions so the user can pick one to replace or cancel.
 * newInstance packs the limit and sessions into arguments, onCreate reads them back, and
 * onViewCreated wires the list and cancel button before refreshUi fills in the summary and rows.
 * Every exit goes through sendResult, which posts the action and, for replace, the session id to
 * the parent fragment manager under REQUEST_KEY.
 */
package com.fenritia.cloudsleep.login

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogDeviceLimitBinding
import com.fenritia.cloudsleep.session.device.DeviceSessionAdapter
import com.fenritia.cloudsleep.session.device.DeviceSessionInfo

class DeviceLimitDialogFragment : DialogFragment() {
    private var binding: DialogDeviceLimitBinding? = null
    private var maxDevices: Int = 0
    private var devices: List<DeviceSessionInfo> = emptyList()
    private var resultSent = false
    /**
     * Row taps call selectDevice with the tapped session.
     */
    private val adapter = DeviceSessionAdapter(::selectDevice)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
        maxDevices = requireArguments().getInt(ARG_MAX_DEVICES)
        // The list is read as a raw ArrayList and filtered, so elements that are not
        // DeviceSessionInfo are dropped and a missing entry yields an empty list.
        devices = BundleCompat.getSerializable(
            requireArguments(),
            ARG_DEVICES,
            ArrayList::class.java,
        )?.filterIsInstance<DeviceSessionInfo>().orEmpty()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Clears the default window background so only the inflated layout is drawn.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val dialogBinding = DialogDeviceLimitBinding.inflate(inflater, container, false)
        binding = dialogBinding
        return dialogBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.devicesList?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.adapter = adapter
        }
        binding?.cancelButton?.setOnClickListener {
            sendResult(RESULT_CANCEL, null)
            // dismissAllowingStateLoss avoids an exception when the dismissal happens after the
            // host has saved its state.
            dismissAllowingStateLoss()
        }
        refreshUi()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Back press or an outside tap lands here because the dialog is cancelable, and it sends
        // nothing if a choice was already sent.
        sendResult(RESULT_CANCEL, null)
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not hold the destroyed views; refreshUi returns early while
        // it is null.
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart because the dialog window is shown by then; width fills the screen
        // and height wraps the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun refreshUi() {
        val dialogBinding = binding ?: return
        dialogBinding.summaryText.text = getString(R.string.error_device_limit_message, maxDevices)
        // Rows get copies, so the adapter never shares instances with the argument list.
        adapter.items = devices.map { it.copy() }
        adapter.notifyDataSetChanged()
        dialogBinding.emptyText.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun selectDevice(device: DeviceSessionInfo) {
        sendResult(RESULT_REPLACE, device.sessionId)
        dismissAllowingStateLoss()
    }

    // Delivers the result only once, whichever of cancel or replace comes first.
    private fun sendResult(action: String, sessionId: String?) {
        if (resultSent) return
        resultSent = true
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            Bundle().apply {
                putString(KEY_RESULT_ACTION, action)
                putString(KEY_RESULT_SESSION_ID, sessionId)
            },
        )
    }

    companion object {
        const val REQUEST_KEY = "device_limit_result"
        const val KEY_RESULT_ACTION = "action"
        const val KEY_RESULT_SESSION_ID = "session_id"
        const val RESULT_REPLACE = "replace"
        const val RESULT_CANCEL = "cancel"

        private const val ARG_MAX_DEVICES = "max_devices"
        private const val ARG_DEVICES = "devices"

        fun newInstance(maxDevices: Int, devices: List<DeviceSessionInfo>) = DeviceLimitDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_MAX_DEVICES, maxDevices)
                // Copied into an ArrayList because putSerializable needs a Serializable, and a
                // plain List is not guaranteed to be one.
                putSerializable(ARG_DEVICES, ArrayList(devices))
            }
        }
    }
}
