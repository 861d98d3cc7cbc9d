/*
 * Runs one enrollment attempt and shows a success or error toast only while its owner is still
 * current. The request number lets only the newest attempt clear the enrolling flag and redraw, so
 * an older attempt that finishes late leaves the screen alone.
 */
package com.fenritia.cloudsleep.referral

import android.widget.Toast
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.CancellationException

internal suspend fun ReferralActivity.runEnrollment(
    owner: FormattedMessage,
    recovering: Boolean,
    request: Int
) {
    var enrolled = false
    try {
        if (presenter.ensureEnrolled(owner, recovering)) {
            // Set before repository.enroll so the error message can tell whether a failure came
            // after ensureEnrolled returned true.
            enrolled = true
            repository.enroll(owner)
        }
        if (owner.isCurrent()) {
            Toast.makeText(this, R.string.referral_enrolled, Toast.LENGTH_LONG).show()
            presenter.setLoading(true)
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation never becomes an error toast.
        throw error
    } catch (error: Exception) {
        if (owner.isCurrent()) {
            Toast.makeText(
                this,
                ReferralErrorMessages.messageFor(this, error, enrolled),
                Toast.LENGTH_LONG
            ).show()
        }
    } finally {
        // Only the latest enrollment request may reset the screen state
        if (request == enrollRequestCode) {
            enrolling = false
            if (!isDestroyed) {
                if (owner.isCurrent()) {
                    render(presenter.state)
                } else {
                    presenter.setLoading(true)
                }
            }
        }
    }
}
