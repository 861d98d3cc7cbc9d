/*
 * Hosts the referral screen: a ReferralPresenter owns loading, and render redraws every view from
 * each ReferralUiState it passes back. The presenter is active only between onStart and onStop. A
 * session change or a sheet that changed data reloads through presenter.setLoading(true), which
 * both shows loading and refreshes. Enrolling is guarded by a flag and numbered with a counter.
 */
package com.fenritia.cloudsleep.referral

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityReferralBinding
import com.fenritia.cloudsleep.session.AccountIdentitySnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The invitation campaign: its summary, the user's code and invitations, the milestones, and
 * enrolling. It follows the session: another account (or signing out) reloads it.
 */
class ReferralActivity : AppCompatActivity() {

    lateinit var binding: ActivityReferralBinding
    /**
     * Lazy, so applicationContext exists when the presenter first reads it in onCreate; expiries
     * are judged on the system wall clock.
     */
    val repository by lazy { ReferralRepository(applicationContext, ReferralClock { System.currentTimeMillis() }) }
    lateinit var presenter: ReferralPresenter
    /**
     * Incremented on each accepted tap; the new number goes with that enrollment run.
     */
    var enrollRequestCode = 0
    /**
     * While true, further taps are ignored and render disables the enroll button.
     */
    var enrolling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReferralBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // presenter is lateinit: it must be set here before onStart or SessionStateCollector touch
        // it.
        presenter = ReferralPresenter(repository, lifecycleScope, ReferralOwnerProvider(), ReferralRenderAction(this))
        binding.backButton.setOnClickListener { finish() }
        binding.enrollButton.setOnClickListener { enroll() }
        binding.rewardsButton.setOnClickListener { ReferralSheets(this).openRewards() }
        binding.inviteesButton.setOnClickListener { ReferralSheets(this).openInvitees() }
        binding.codeButton.setOnClickListener { ReferralSheetHost(this).open() }
        binding.shareButton.setOnClickListener { ReferralSheets(this).openShare() }
        // Runs in lifecycleScope, so the collection is cancelled when the activity is destroyed.
        lifecycleScope.launch { observeSession() }
    }

    override fun onStart() {
        super.onStart()
        // start marks the presenter started and refreshes; results only land while it stays
        // started.
        presenter.start()
    }

    override fun onStop() {
        // Stopping first makes isCurrentRequest reject any refresh that finishes after the screen
        // is hidden.
        presenter.stop()
        super.onStop()
    }

    private fun enroll() {
        if (enrolling) return
        enrolling = true
        val request = ++enrollRequestCode
        // Renders at once so the button is disabled before any network work starts.
        render(presenter.state)
        // The owner is captured at tap time, so a later account switch does not change whom this
        // run enrolls.
        lifecycleScope.launch { runEnrollment(ReferralOwnerProvider().capture(), recovering = false, request = request) }
    }

    /** What the sheets fetch their page from. */
    fun viewModel(): ReferralPresenter = presenter

    private val refreshState = ReferralState()

    fun referralState(): ReferralState = refreshState

    /** Whether a sheet changed what the screen shows; it reloads when the sheet closes. */
    inner class ReferralState {
        private var needsRefresh = false

        fun setNeedsRefresh(value: Boolean) {
            needsRefresh = value
        }

        /**
         * The flag is consumed here, so one sheet change triggers exactly one reload.
         */
        fun refreshIfNeeded() {
            if (needsRefresh) presenter.setLoading(true)
            needsRefresh = false
        }
    }

    fun render(screen: ReferralScreen) {
        // Screens other than ReferralUiState are ignored.
        val state = screen as? ReferralUiState ?: return
        val summary = state.summary
        // The spinner shows only before any summary arrives; later refreshes keep the existing
        // content visible.
        binding.loadingView.visibility = if (state.isLoading && summary == null) View.VISIBLE else View.GONE
        binding.summaryText.text = when {
            summary == null -> ""
            summary.enabled -> getString(R.string.referral_summary_running,
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(summary.expiresAt)))
            else -> getString(R.string.referral_summary_ended)
        }
        binding.codeText.text = summary?.code?.let { getString(R.string.referral_my_code, it) }.orEmpty()
        // The signed-in count from details wins over the summary's count.
        val count = state.details?.stats?.count ?: summary?.count
        binding.countText.text = count?.let { getString(R.string.referral_invited_count, it) }.orEmpty()
        binding.milestonesText.text = state.milestones.orEmpty().joinToString("\n") {
            getString(if (it.reached) R.string.referral_milestone_reached else R.string.referral_milestone, it.count, it.rewardDays)
        }
        // Enrolling needs a running campaign, loaded details (a signed-in owner) and no enrollment
        // yet.
        val canEnroll = summary?.enabled == true && state.details != null && !state.details.enrolled
        binding.enrollButton.visibility = if (canEnroll) View.VISIBLE else View.GONE
        binding.enrollButton.isEnabled = !enrolling
        val signedIn = state.details != null
        binding.shareButton.visibility = if (signedIn && summary?.enabled == true && summary.code != null) View.VISIBLE else View.GONE
        binding.rewardsButton.visibility = if (signedIn) View.VISIBLE else View.GONE
        binding.inviteesButton.visibility = if (signedIn) View.VISIBLE else View.GONE
        // Offered only while the owner has not yet bound a code.
        binding.codeButton.visibility = if (signedIn && state.details?.bound != true) View.VISIBLE else View.GONE
        // afterWrite is false here, so errors without a server message show the general
        // request-failed text.
        binding.errorText.text = state.error?.let { ReferralErrorMessages.messageFor(this, it, false) }.orEmpty()
    }
}

/** Reloads the referral screen when the signed-in account changes. */
internal class SessionStateCollector(private val activity: ReferralActivity) : FlowCollector<AccountIdentitySnapshot> {
    /**
     * Starts null, so the first snapshot is only recorded and triggers no reload.
     */
    private var seen: AccountIdentitySnapshot? = null

    override suspend fun emit(value: AccountIdentitySnapshot) {
        val before = seen
        seen = value
        // A snapshot unequal to the previous one (by equals) reloads the screen.
        if (before != null && before != value) activity.presenter.setLoading(true)
    }
}
