package com.fenritia.cloudsleep.referral

/** Fetches one page of rewards for the sheet's account, starting at [cursor]. */
internal suspend fun ReferralSheets.fetchRewards(sheet: ReferralSheet, cursor: String?): ReferralRewardsResult =
    repository.rewards(sheet.auth, cursor)
