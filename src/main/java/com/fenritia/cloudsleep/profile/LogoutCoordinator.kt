/*
 * Runs the remote logout, then always the local cleanup, returning only the cleanup's result.
 */
package com.fenritia.cloudsleep.profile

/** 退出登录流程：先注销远端会话，再清理本地数据。 */
class LogoutCoordinator(
    private val logoutRemote: suspend () -> Unit,
    private val clearLocal: suspend () -> Result<Unit>
) {
    suspend fun execute(onRemoteFailure: (Throwable) -> Unit): Result<Unit> {
        // Remote errors are caught and reported, never propagated.
        val remote = runCatching { logoutRemote() }
        remote.exceptionOrNull()?.let(onRemoteFailure)
        return clearLocal()
    }
}
