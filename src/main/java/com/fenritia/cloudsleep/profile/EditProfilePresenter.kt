/*
 * Drives the edit-profile screen from coroutines on the main thread. Each public call launches on
 * scope, awaits the model or session classes, then checks again that a view is still attached
 * before touching it. Results reach the screen only when the view is an EditProfileActivity, by
 * setting its profile and calling showProfile or by showing a toast. Error text comes from
 * ApiErrorMapper. Logout hands its remote and local steps to LogoutCoordinator.
 */
package com.fenritia.cloudsleep.profile

import android.util.Log
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.login.ApiResponse
import com.fenritia.cloudsleep.session.HandleSessionTerminatedAction
import com.fenritia.cloudsleep.session.SessionTerminationReason
import com.fenritia.cloudsleep.session.UserSessionManager
import com.fenritia.cloudsleep.session.device.DeviceSessionRepository
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 编辑资料 Presenter：持有 [EditProfileView] 与 [EditProfileModel]，处理加载/保存资料、退出登录的业务。
 */
class EditProfilePresenter(
    var view: EditProfileView?,
    private val model: EditProfileModel
) {

    /** 在主线程启动协程，以便直接更新视图。 */
    val scope: CoroutineScope = MainScope()

    /**
     * Callers detach by setting view to null; each coroutine checks this after its suspending
     * call, so results that arrive after the screen is gone are dropped.
     */
    fun isViewAttached(): Boolean = view != null

    /**
     * 拉取个人信息并展示：先读缓存（若有则立即展示），再请求接口刷新；无缓存时请求失败则提示。401 不弹提示。
     */
    fun loadUserInfo(token: String) {
        scope.launch {
            // Set once a cached profile is on screen; it later suppresses the load-failure toast,
            // so a visible profile is not followed by an error.
            var hasCached = false
            try {
                // The cache is read with the token held by UserSession rather than the token
                // argument; a failure here is only logged, so the network refresh below still
                // runs.
                model.getCachedUserInfo(UserSession.getToken()).let { cached ->
                    if (cached != null && isViewAttached()) {
                        hasCached = true
                        (view as? EditProfileActivity)?.let { act ->
                            act.profile = cached
                            act.showProfile(cached)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("EditProfile", "load cached userInfo failed: ${e.message}")
            }
            try {
                val body = model.fetchProfile(token)
                val code = body.code
                val data = body.data
                Log.d("EditProfile", "load profile response code=$code, hasData=${data != null}")
                if (!isViewAttached()) return@launch
                // Checked before data, so a 401 leaves the screen unchanged even if the response
                // carries data.
                if (code == 401) return@launch
                if (data != null) {
                    // A blank avatar is not stored, so an earlier avatar URL in UserSession
                    // survives a response without one.
                    if (data.avatar.isNotBlank()) {
                        UserSession.setAvatarUrl(data.avatar)
                    }
                    (view as? EditProfileActivity)?.let { act ->
                        act.profile = data
                        act.showProfile(data)
                    }
                    return@launch
                }
                // Reached for non-401 responses without data; for example, code 500 with null data
                // and no cache shows the text mapped from errorCode, with profile_load_failed as
                // the fallback.
                if (!hasCached) {
                    errorMessage(body, R.string.profile_load_failed)?.let { msg ->
                        (view as? EditProfileActivity)?.let { act -> ToastUtils.show(act, msg) }
                    }
                }
            } catch (e: Exception) {
                Log.e("EditProfile", "loadUserInfo error", e)
                // Exceptions such as network errors stay silent when a cached profile is already
                // shown.
                if (!isViewAttached() || hasCached) return@launch
                // Without an application context the chain yields null and no toast appears.
                AppContextHolder.context?.let { context ->
                    ApiErrorMapper.map(e).userMessageFor(R.string.profile_load_failed)
                }?.let { msg ->
                    (view as? EditProfileActivity)?.let { act -> ToastUtils.show(act, msg) }
                }
            }
        }
    }

    /** 保存资料后根据响应更新视图并提示。 */
    fun updateProfile(
        token: String,
        name: String,
        gender: Int?,
        birthday: String,
        region: String
    ) {
        scope.launch {
            try {
                val body = model.updateProfile(token, name, gender, birthday, region)
                val code = body.code
                val errorCode = body.errorCode
                Log.d("EditProfile", "updateProfile code=$code, errorCode=${errorCode ?: ""}")
                if (!isViewAttached()) return@launch
                if (code == 401) return@launch
                // Success needs both code 200 and non-null data; a 200 without data falls through
                // to the save_failed message below.
                if (code == 200 && body.data != null) {
                    (view as? EditProfileActivity)?.let { act ->
                        act.profile = body.data
                        act.showProfile(body.data)
                        ToastUtils.show(act, act.getString(R.string.save_success))
                    }
                    return@launch
                }
                errorMessage(body, R.string.save_failed)?.let { msg ->
                    (view as? EditProfileActivity)?.let { act -> ToastUtils.show(act, msg) }
                }
            } catch (e: Exception) {
                Log.e("EditProfile", "updateProfile error", e)
                if (!isViewAttached()) return@launch
                AppContextHolder.context?.let { context ->
                    ApiErrorMapper.map(e).userMessageFor(R.string.save_failed)
                }?.let { msg ->
                    (view as? EditProfileActivity)?.let { act -> ToastUtils.show(act, msg) }
                }
            }
        }
    }

    /** 执行登出：注销当前设备会话并清理本地缓存，成功后提示并关闭页面，失败则提示。 */
    fun logout() {
        scope.launch {
            val deviceSessionRepository = DeviceSessionRepository()
            // Captured before the remote call, so local termination acts on the session that was
            // active when logout began.
            val session = UserSession.captureAuthSession()
            // A remote failure is only logged; the outcome shown to the user comes from the local
            // step alone.
            val result = LogoutCoordinator(
                    deviceSessionRepository::logoutCurrentSession,
                    {
                        // As UserSessionManager.logout(): the session ends here under the
                        // transition gate, after the server's logout.
                        UserSessionManager.transitionGate.runExplicitLogout {
                            // runCatching keeps an exception from the termination action from
                            // escaping the gate and reports it as a failed Result instead.
                            runCatching { HandleSessionTerminatedAction("logout", SessionTerminationReason.LOGOUT, session, session.userId).run() }
                        }
                    }
                ).execute { Log.w("EditProfile", "remote logout failed", it) }
            result.onSuccess {
                if (isViewAttached()) {
                    (view as? EditProfileActivity)?.let { act ->
                        ToastUtils.show(act, act.getString(R.string.logout_success))
                        // RESULT_OK with extra_logout_success tells the launching screen that
                        // logout completed before this screen closes.
                        act.setResult(
                            android.app.Activity.RESULT_OK,
                            android.content.Intent().putExtra("extra_logout_success", true)
                        )
                        act.finish()
                    }
                }
            }.onFailure { e ->
                Log.e("EditProfile", "logout failed", e)
                if (isViewAttached()) {
                    (view as? EditProfileActivity)?.let { act ->
                        ToastUtils.show(act, AppContextHolder.context?.getString(R.string.logout_failed_network) ?: "")
                    }
                }
            }
        }
    }

    /**
     * Returns null only when no application context is available, which callers treat as no toast.
     */
    private fun errorMessage(body: ApiResponse<*>, fallbackRes: Int): String? {
        AppContextHolder.context?.let { context ->
            val resId = ApiErrorMapper.resolveMessageResId(body.errorCode, fallbackRes)
            return context.getString(resId)
        }
        return null
    }
}
