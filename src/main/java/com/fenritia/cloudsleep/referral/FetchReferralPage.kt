package com.fenritia.cloudsleep.referral

/** Fetches the page data for the sheet's account through the activity's view model. */
internal suspend fun ReferralSheets.fetchReferralPage(sheet: ReferralSheet): ReferralPage =
    activity.viewModel().fetchPage(sheet.auth)
