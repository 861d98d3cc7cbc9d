/*
 * Shows the signed-in user's device sessions and lets them remove any session other than the
 * current one. The activity renders whatever DeviceSessionsViewModel publishes on stateFlow, while
 * user actions (retry tap, pull to refresh, removal confirm) go back into the view model. The
 * first load runs once, on fresh creation. Error toasts are tied to an event id, so they are not
 * repeated when the same state is collected again.
 */
package com.fenritia.cloudsleep.session.device

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityDeviceSessionsBinding
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.main.like.RefreshHandler
import com.fenritia.cloudsleep.utils.CommonDialogLauncher
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.launch

class DeviceSessionsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeviceSessionsBinding
    internal val viewModel: DeviceSessionsViewModel by viewModels()
    private val adapter = DeviceSessionAdapter(::confirmRemoval)
    /**
     * Event id of the last error already toasted; -1 is the start value, before any state arrives.
     */
    private var lastHandledEventId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before binding is assigned, so for a logged-out user no view, listener or
        // collector is set up.
        if (!UserSession.isLoggedIn()) {
            finish()
            return
        }

        binding = ActivityDeviceSessionsBinding.inflate(layoutInflater)
        // The window draws behind the system bars, so the insets listener handles the padding
        // instead of the framework.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener(this))
        ViewCompat.requestApplyInsets(binding.root)

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false

        binding.backButton.setOnClickListener { finish() }
        // Tapping the error text retries by calling the same load(false) used for the first load.
        binding.errorText.setOnClickListener { viewModel.load(false) }

        binding.refreshLayout.setRefreshHeader(RefreshHandler(this))
        binding.refreshLayout.setEnableLoadMore(false)
        binding.refreshLayout.setOnRefreshListener(InsetsListener(this))

        binding.sessionsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.sessionsRecyclerView.adapter = adapter

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED and restarts on return,
            // re-rendering the latest state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.stateFlow.collect { state ->
                    binding.progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                    binding.refreshLayout.visibility =
                        if (state.sessions.isNotEmpty()) View.VISIBLE else View.GONE
                    binding.emptyLayout.visibility =
                        if (!state.isLoading && state.sessions.isEmpty()) View.VISIBLE else View.GONE
                    binding.errorText.visibility =
                        if (state.error != null && state.sessions.isEmpty()) View.VISIBLE else View.GONE

                    val count = state.sessions.size
                    val total = state.totalCount
                    // Never shows a total below the loaded count; with 3 sessions loaded and
                    // totalCount 2, both format arguments become 3.
                    val displayTotal = if (total >= count) total else count
                    binding.countText.text =
                        getString(R.string.device_count_format, count, displayTotal)
                    binding.descriptionText.text = getString(
                        R.string.device_manager_description,
                        if (total >= count) total else count
                    )

                    // The adapter gets a fresh list each time, and notifyDataSetChanged rebinds
                    // every row, including the current-session marker.
                    adapter.items = state.sessions.map { it.copy() }
                    adapter.currentSessionId = state.currentSessionId
                    adapter.notifyDataSetChanged()

                    // The pull-to-refresh header is closed only when the refresh flag is off, and
                    // it reports success only if there is no error.
                    if (!state.isRefreshing) {
                        binding.refreshLayout.finishRefresh(state.error == null)
                    }

                    state.error?.let { error ->
                        // Each error event is reported only once
                        if (state.eventId != lastHandledEventId) {
                            lastHandledEventId = state.eventId
                            error.userMessageFor(R.string.error_load_device_sessions).let {
                                ToastUtils.show(this@DeviceSessionsActivity, it)
                            }
                            // The error stays in the state (the next load clears it), so its text
                            // stays on screen to be tapped; the event id keeps it to one toast.
                        }
                    }
                }
            }
        }

        // The first load runs only on a fresh start; after recreation the retained view model
        // already holds the state, and collecting re-renders it.
        if (savedInstanceState == null) {
            viewModel.load(false)
        }
    }

    /**
     * Asks for confirmation before removing a session; the current session returns early and is
     * never offered for removal.
     */
    private fun confirmRemoval(session: DeviceSessionInfo) {
        if (session.isCurrent) return
        CommonDialogLauncher.showDialog(
            supportFragmentManager,
            getString(R.string.remove_device_session_title, session.displayName),
            getString(R.string.remove_device_session_message),
            getString(R.string.button_remove),
            object : CommonDialog.CommonDialogListener {
                override fun onConfirmButtonClick(
                    commonDialog: CommonDialog,
                    button: View,
                    tag: Any?
                ) {
                    // Removal happens only after the user confirms, and the result reaches the
                    // screen through the next stateFlow emission.
                    viewModel.remove(session)
                }
            },
            null,
            CommonDialog.DialogPosition.CENTER,
            "remove_device_session_dialog",
            getString(R.string.device_manager_title)
        )
    }
}
