/*
 * Keeps the device-session screen state in one StateFlow and updates it from two entry points.
 * load fetches a page from the repository, and remove deletes through the removal coordinator and
 * then reloads with force. Each load takes a new generation before it launches, and a fetch result
 * is written only if that generation is still current, so a slower earlier fetch cannot overwrite
 * a newer one. Each committed result or error bumps eventId.
 */
package com.fenritia.cloudsleep.session.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.main.scene.GenerationCounter
import com.fenritia.cloudsleep.network.error.ApiErrorKind
import com.fenritia.cloudsleep.network.error.ApiFailureException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 在线设备 ViewModel。
 *
 * 代次信封：`load()` 每次递增 generation，在 viewModelScope 内异步拉取页面，写回前校验 generation 一致才 setState（防竞态）；刷新期间不重复触发。
 * 错误处理：查询失败与删除失败都映射为 [ApiError] 写入 state.error。
 * 删除闭环：removal 委托 [DeviceRemovalCoordinator] 经 [DeviceSessionDataSource.removeSession]；成功后以 force=true 重新拉取。
 */
class DeviceSessionsViewModel : ViewModel() {
    private val repository: DeviceSessionDataSource = DeviceSessionRepository()
    /**
     * The coordinator receives the repository's removeSession as a function reference, so
     * deletions and fetches go through the same repository instance.
     */
    private val removalCoordinator = DeviceRemovalCoordinator(removeWithAuth = repository::removeSession)

    private val state = MutableStateFlow(SessionsUiState())
    val stateFlow: StateFlow<SessionsUiState> = state.asStateFlow()

    private val generation = GenerationCounter()

    /**
     * 拉取设备会话列表。生命周期：
     * - 进入下一代（generation+=1）；force=true 会进入 isRefreshing=true，force=false 且当前无数据进入 isLoading=true，同时清空 error。
     * - 在 viewModelScope 异步请求后，仅当 generation 一致才提交 Success（items 防御性复制）。
     * - 失败：仅当 generation 一致才把错误写入 state.error。
     */
    fun load(force: Boolean = false) {
        // 刷新进行中 refreshing=true 期间不触发第二次刷新。
        if (force && state.value.isRefreshing) return
        val currentGeneration = generation.next()
        // Example: load() with no cached sessions sets isLoading=true, while with sessions already
        // shown it sets false so the list stays visible; load(force=true) sets isLoading=false and
        // isRefreshing=true.
        state.update {
            it.copy(
                isLoading = !force && it.sessions.isEmpty(),
                isRefreshing = force,
                error = null,
            )
        }

        viewModelScope.launch {
            runCatching { repository.fetchPage() }
                .onSuccess { page ->
                    if (generation.isCurrent(currentGeneration)) {
                        state.update {
                            // Builds a fresh state instead of copying, so any field not listed
                            // here returns to its default. The eventId still increments from the
                            // previous state.
                            SessionsUiState(
                                isLoading = false,
                                isRefreshing = false,
                                totalCount = page.total,
                                sessions = page.items.map { device -> device.copy() },
                                notice = null,
                                error = null,
                                eventId = it.eventId + 1,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (generation.isCurrent(currentGeneration)) {
                        state.update {
                            // Copying keeps the previous sessions and totalCount, so a failed
                            // refresh leaves the old list on screen together with the error.
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                notice = null,
                                error = error.toApiError(),
                                eventId = it.eventId + 1,
                            )
                        }
                    }
                }
        }
    }

    /** 删除单台设备。成功 → load(force=true) 刷新；失败 → 写入 state.error。 */
    fun remove(device: DeviceSessionInfo) {
        viewModelScope.launch {
            // No generation check is made here; on success, load(force=true) returns early without
            // refetching if a refresh is already in progress.
            runCatching { removalCoordinator.remove(device) }
                .onSuccess { load(force = true) }
                .onFailure { error ->
                    state.update {
                        // eventId increments even when the same error repeats, so observers can
                        // tell two failures apart.
                        it.copy(notice = null, error = error.toApiError(), eventId = it.eventId + 1)
                    }
                }
        }
    }

    /**
     * The branches are checked in order: an ApiFailureException passes its apiError through
     * unchanged, a DeviceSessionFlowException's reason becomes the code of a BUSINESS-kind error,
     * and anything else goes to ApiErrorMapper.
     */
    private fun Throwable.toApiError(): ApiError = when (this) {
        is ApiFailureException -> apiError
        is DeviceSessionFlowException -> ApiError(code = reason, kind = ApiErrorKind.BUSINESS)
        else -> ApiErrorMapper.map(this)
    }
}
