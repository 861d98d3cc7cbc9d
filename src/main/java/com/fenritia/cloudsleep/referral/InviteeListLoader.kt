/*
 * Loads one page of invitees for the sheet's target through the host's repository, starting from
 * the given cursor.
 */
package com.fenritia.cloudsleep.referral

internal class InviteeListLoader(val host: ReferralSheetHost, val sheet: ReferralSheet) {
    suspend operator fun invoke(cursor: String): InviteeList = host.repository.loadInvitees(sheet.target, ReferralInviteesBlock(host.repository, sheet.target, cursor))
}
