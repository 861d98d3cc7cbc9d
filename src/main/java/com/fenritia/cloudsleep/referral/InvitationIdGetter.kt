/*
 * Function object that reads the invitation id from a DetailUiState.
 */
package com.fenritia.cloudsleep.referral

internal object InvitationIdGetter : kotlin.jvm.functions.Function1<DetailUiState, String> {
    override fun invoke(state: DetailUiState): String {
        return state.invitationId
    }
}
