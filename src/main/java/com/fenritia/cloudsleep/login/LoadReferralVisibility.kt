/*
 * Fetches the referral, stores its expiry in referralTimestamp and shows the referral area only
 * while ReferralCodeValidator finds it valid at shareBranding's current time. When
 * referralTimerEnabled is set and a referral exists, it then suspends until that expiry and hides
 * the area, so the caller's coroutine stays busy until then.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.referral.ReferralCodeValidator
import com.fenritia.cloudsleep.referral.ReferralRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** 拉取邀请码信息，并按有效期控制邀请码区域的显示；到期后自动隐藏。 */
internal suspend fun LoginActivity.loadReferralVisibility() {
    val referral = try {
        ReferralRepository(applicationContext, clock = shareBranding)
            .fetchReferral()
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops; any other failure is treated as
        // having no referral.
        throw throwable
    } catch (throwable: Exception) {
        null
    }
    referralTimestamp = referral?.let(ReferralCodeValidator::expiryTime) ?: 0L
    val displayable = referral != null && ReferralCodeValidator.isValid(
        referral,
        shareBranding.currentTimeMillis(),
    )
    setReferralVisibility(displayable)
    if (referralTimerEnabled && referral != null) {
        val expiry = ReferralCodeValidator.expiryTime(referral)
        val delayMs = expiry - shareBranding.currentTimeMillis()
        // A past expiry gives a negative difference that is clamped to 0, so the area is hidden at
        // once; for example, expiry 1000 and now 1500 gives delay(0).
        delay(maxOf(delayMs, 0L))
        setReferralVisibility(false)
    }
}
