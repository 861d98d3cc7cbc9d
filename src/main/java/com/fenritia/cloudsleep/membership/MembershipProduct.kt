/*
 * Describes a purchasable membership product as plain data, with every price held as whole cents
 * in the stated currency.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * Every parameter has a default, so a product read without fields comes out as an available "free"
 * tier "duration" item in CNY, with no payment channels and null optional prices.
 */
@Keep
data class MembershipProduct(
    val productId: String = "",
    val tier: String = "free",
    val productType: String = "duration",
    val title: String = "",
    val priceCents: Int = 0,
    val currentPriceCents: Int? = null,
    val futurePriceCents: Int? = null,
    val regularPriceCents: Int? = null,
    val discountCents: Int? = null,
    val currency: String = "CNY",
    val durationMonths: Int? = null,
    val isLimited: Boolean = false,
    val autoRenew: Boolean = false,
    val available: Boolean = true,
    val sortOrder: Int = 0,
    val paymentChannels: List<String> = emptyList()
)
