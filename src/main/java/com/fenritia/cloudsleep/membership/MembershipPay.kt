package com.fenritia.cloudsleep.membership

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** How launching a payment went: the message for the user, the SDK's status and whether it launched. */
data class PayLaunchResult(
    val message: String,
    val resultStatus: String?,
    val success: Boolean,
)

/** WeChat's API for the app id that the order's payment names. */
object WechatPay {
    fun getApi(context: Context, appId: String): IWXAPI =
        WXAPIFactory.createWXAPI(context.applicationContext, appId, true).also { it.registerApp(appId) }
}
