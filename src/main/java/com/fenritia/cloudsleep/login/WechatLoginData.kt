package com.fenritia.cloudsleep.login

/**
 * A sign-in answer's data (by code, WeChat, phone binding or reactivation): the account's token
 * and id, or the phone-binding step the server asks for instead. [needsBindPhone] with a
 * [pendingBindToken] sends the user to bind a phone; [needBindPhone] with a [bindToken] shows the
 * bind notice.
 */
data class WechatLoginData(
    val accessToken: String = "",
    val userId: String = "",
    val loginMethod: String = "",
    val needBindPhone: Boolean = false,
    val phone: String? = null,
    val isNewUser: Boolean = false,
    val pendingBindToken: String = "",
    val pendingBindTokenExpiresAt: Long = 0L,
    val needsBindPhone: Boolean = false,
    val bindTokenExpiresAt: Long? = null,
    val bindPhoneHint: String? = null,
    val bindToken: String = "",
    val bindPhoneNotice: String? = null,
)
