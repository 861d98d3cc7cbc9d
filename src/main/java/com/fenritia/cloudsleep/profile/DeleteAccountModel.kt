package com.fenritia.cloudsleep.profile

import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.RequestSigner
import com.tellalor.mvp.Destroyable
import org.json.JSONObject

/** The server's answer to deleting the account: HTTP [code], and the server's error code and text. */
data class DeleteAccountResult(
    val code: Int,
    val errorCode: String?,
    val errorMessage: String?,
    val errorDetail: String?,
)

/** Deletes the signed-in account on the server (api/user/delete); clearLocalUserData clears it here. */
class DeleteAccountModel : Destroyable {

    suspend fun deleteAccount(token: String): DeleteAccountResult {
        val url = BaseUrlProvider.url("/api/user/delete")
        val response = deleteAccountResponse(url, token, RequestSigner.sign("POST", url))
        val httpCode = response.code
        val body = runCatching { JSONObject(readBodySafely(response)) }.getOrNull()
        // The envelope's code decides, as for the app's other calls; 401 stays 401.
        val code = body?.optInt("code", httpCode) ?: httpCode
        return DeleteAccountResult(
            code = if (httpCode == 401) 401 else code,
            errorCode = body?.optString("errorCode")?.takeIf { it.isNotBlank() },
            errorMessage = body?.optString("msg")?.takeIf { it.isNotBlank() },
            errorDetail = body?.opt("data")?.takeIf { it != JSONObject.NULL }?.toString(),
        )
    }

    override fun destroy() {}
}
