/*
 * Runs the account deletion form, where taps only change the reason set or the agree flag and
 * updateViews redraws the whole form from that state. The delete button is refused during a
 * request and without agreement; otherwise a confirmation dialog leads to deleteAccount.
 * deleteAccount sets isLoading and suspends on the presenter, and clears it afterwards unless
 * showError already did.
 */
package com.fenritia.cloudsleep.profile

import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityDeleteAccountBinding
import com.fenritia.cloudsleep.utils.CommonDialogLauncher
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Marker
import kotlinx.coroutines.launch

/**
 * Deleting the account: the notice, optional reasons and the confirmation that the data can't be
 * recovered; the delete button asks once more, then DeleteAccountPresenter deletes the account on
 * the server and clears this device's user data, and the success layer closes the screen.
 */
class DeleteAccountActivity :
    BaseVBActivity<ActivityDeleteAccountBinding, DeleteAccountActivity, DeleteAccountPresenter>(), Marker {

    enum class UiState { FORM, SUCCESS_DIALOG }

    override val bindingInflater: (LayoutInflater) -> ActivityDeleteAccountBinding = ::inflateDeleteAccountBinding

    /**
     * Set while a delete request runs; confirmDelete refuses taps while it is true.
     */
    var isLoading = false
    private var agreed = false
    /**
     * Checked reason numbers 0 to 3, by position in reasonRows and reasonIcons.
     */
    private val reasons = mutableSetOf<Int>()

    override fun createPresenter() = DeleteAccountPresenter()

    /**
     * Getters, so each read goes through the current binding; both lists share the same index
     * order.
     */
    private val reasonRows get() = listOf(binding.clReason1, binding.clReason2, binding.clReason3, binding.clReason4)
    private val reasonIcons get() = listOf(binding.ivReason1, binding.ivReason2, binding.ivReason3, binding.ivReason4)

    override fun initViews() {
        binding.ivDeleteBack.setOnClickListener { finish() }
        reasonRows.forEachIndexed { index, row ->
            row.setOnClickListener {
                // remove returns false for an absent index, so one tap adds the reason and the
                // next removes it.
                if (!reasons.remove(index)) reasons.add(index)
                updateViews()
            }
        }
        binding.llDeleteAgree.setOnClickListener {
            agreed = !agreed
            updateViews()
        }
        binding.tvDeleteAccount.setOnClickListener { confirmDelete() }
        binding.tvDeleteSuccessConfirm.setOnClickListener { finish() }
        updateViews()
    }

    private fun confirmDelete() {
        if (isLoading) return
        if (!agreed) {
            ToastUtils.show(this, getString(R.string.delete_account_need_agree))
            return
        }
        CommonDialogLauncher.showConfirmDialog(
            supportFragmentManager,
            getString(R.string.delete_account_title),
            getString(R.string.delete_account_confirm_message),
            getString(R.string.delete_account_button),
            { deleteAccount() },
            {},
        )
    }

    private fun deleteAccount() {
        // Set before the coroutine starts, so the overlay shows and repeat taps are refused at
        // once.
        isLoading = true
        updateViews()
        lifecycleScope.launch {
            presenter.deleteAccount(UserSession.getToken())
            // A 401 ends the session elsewhere and leaves the form as it was.
            if (isLoading) {
                isLoading = false
                updateViews()
            }
        }
    }

    /**
     * Clears the choices without redrawing; updateViews must run to show them.
     */
    fun resetForm() {
        agreed = false
        reasons.clear()
    }

    fun updateViews() {
        binding.vDeleteLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.llDeleteAgree.findViewById<android.widget.TextView>(R.id.tvDeleteAgree).setText(if (agreed) R.string.delete_account_agreed else R.string.delete_account_agree)
        reasonIcons.forEachIndexed { index, icon ->
            icon.setImageResource(if (index in reasons) R.drawable.shape_option_checked else R.drawable.shape_option_unchecked)
        }
        // The button stays clickable when dimmed; confirmDelete itself enforces agreement and
        // loading.
        binding.tvDeleteAccount.alpha = if (agreed && !isLoading) 1f else 0.5f
    }

    fun setUiState(state: UiState) {
        // FORM just hides the success layer; the form under it is left as it was.
        binding.llDeleteSuccess.visibility = if (state == UiState.SUCCESS_DIALOG) View.VISIBLE else View.GONE
    }

    fun showError(message: String) {
        // Clearing the flag here makes the reset in deleteAccount's coroutine a no-op when this
        // runs before the presenter call returns.
        isLoading = false
        updateViews()
        ToastUtils.show(this, message)
    }
}
