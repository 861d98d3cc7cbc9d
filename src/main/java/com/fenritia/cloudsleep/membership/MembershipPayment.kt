/*
 * Carries payment parameters parsed by Gson; the JSON key "package" fills packageLegacy, while
 * packageValue is read under its own name.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as JsonKey

@Keep
data class MembershipPayment(
    val paymentMode: String = "",
    val contractPayment: Boolean = false,
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    val packageValue: String? = null,
    @field:JsonKey("package")
    val packageLegacy: String? = null,
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = "",
    val signType: String? = null,
    val outTradeNo: String = "",
    val orderInfo: String? = null,
    val orderString: String? = null
)
