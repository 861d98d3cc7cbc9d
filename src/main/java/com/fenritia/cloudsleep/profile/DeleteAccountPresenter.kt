/*
 * Runs the account-deletion request for the delete-account screen and turns its outcome into view
 * updates. deleteAccount sends the request through the model in a non-cancellable context and logs
 * the HTTP and business codes. A 200 clears local user data and shows the success dialog. A 401
 * ends with no feedback. Any other code is mapped to an ApiError whose user message is shown.
 * Exceptions are logged and mapped the same way, but are shown only while a view is attached.
 */
package com.fenritia.cloudsleep.profile

import android.util.Log
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.tellalor.mvp.BasePresenter
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeleteAccountPresenter : BasePresenter<DeleteAccountActivity, DeleteAccountModel>() {

    override fun createModel(): DeleteAccountModel = DeleteAccountModel()

    /**
     * Every Exception thrown inside is caught here, including cancellation, so the caller never
     * sees a failure. It only suspends until the request finishes and, after a 200, until the
     * cleanup also finishes.
     */
    suspend fun deleteAccount(token: String) {
        try {
            // Leaving the screen cancels its scope, but not a deletion that was confirmed.
            val result = withContext(NonCancellable) { model.deleteAccount(token) }
            val httpCode = result.code
            val bizCode = result.errorCode
            Log.d("DeleteAccount", "deleteAccount response code=$httpCode, errorCode=${bizCode ?: ""}")

            // If the view detached while the request ran, the result is dropped, except after a 200,
            // where local data is still cleared.
            if (!hasView() && httpCode != 200) return

            // A 401 returns with no message and no cleanup, even while the view is still attached.
            if (httpCode == 401) return

            if (httpCode == 200) {
                // 清理本地数据
                withContext(NonCancellable) { model.clearLocalUserData() }
                // 通知 Activity 删除成功
                if (hasView()) {
                    // Turns the loading flag off and empties the form before switching to the
                    // success dialog state.
                    view?.apply {
                        isLoading = false
                        resetForm()
                        updateViews()
                        setUiState(DeleteAccountActivity.UiState.SUCCESS_DIALOG)
                    }
                }
                return
            }

            // Any other code, for example a 500 carrying a business errorCode, is mapped from the
            // HTTP code, the business code and the server message. errorDetail is kept alongside
            // the result.
            val apiError = ApiError.create(
                ApiErrorMapper.map(httpCode, bizCode, result.errorMessage),
                result.errorDetail
            )
            val context = AppContextHolder.context
            // The context is only checked, never used: with no application context the message
            // stays null and nothing is shown.
            val message = context?.let { apiError.userMessageFor(R.string.delete_account_failed) }
            if (message != null) {
                view?.showError(message)
            }
        } catch (e: Exception) {
            Log.e("DeleteAccount", "deleteAccount error", e)
            // Unlike the response path, an exception is reported only while a view is attached.
            // The error is mapped from the exception alone.
            if (hasView()) {
                val context = AppContextHolder.context
                val message = context?.let {
                    ApiErrorMapper.map(e).userMessageFor(R.string.delete_account_failed)
                }
                if (message != null) {
                    view?.showError(message)
                }
            }
        }
    }
}
