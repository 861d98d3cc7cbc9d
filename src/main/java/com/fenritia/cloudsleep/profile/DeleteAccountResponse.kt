/*
 * Sends the signed account-deletion POST and returns the raw OkHttp Response. The token goes into
 * a Bearer Authorization header, and the key and signature fields go into a form body.
 */
package com.fenritia.cloudsleep.profile

import com.tellalor.net.internal.NetDeferred
import com.fenritia.cloudsleep.utils.SignedRequestParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import netrequest.RequestBuilder
import okhttp3.Response

/** Returns the raw Response. */
internal suspend fun deleteAccountResponse(
    url: String,
    token: String,
    sig: SignedRequestParams
): Response = coroutineScope {
    val click: RequestBuilder.() -> Unit = {
        header("Authorization", "Bearer $token")
        // 构建表单体
        body(buildFormUrlEncodedBody {
            addData("key", Config.KEY)
            addData("sign", sig.sign)
            addData("ts", sig.timestamp)
            addData("nonce", sig.nonce)
        })
    }
    // Because a new SupervisorJob is passed in, this job is not a child of the coroutineScope, so
    // the scope neither waits for nor cancels it. The NetDeferred await below is what waits.
    val deferred = async(Dispatchers.IO + SupervisorJob()) {
        postRequest(url, null, click)
    }
    NetDeferred(deferred).await()
}
