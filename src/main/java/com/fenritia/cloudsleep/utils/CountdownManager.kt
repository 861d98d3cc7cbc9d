/*
 * Runs one process-wide countdown and publishes its state, remaining time and progress through a
 * StateFlow. The total length is read from and written to ViewEffectsHelper.defaultMMKV, so
 * reset() and the initial value come back to the stored length. resumeCountdown,
 * startCountdownFromCurrentState and startCountdown (when already running) each cancel
 * countdownJob and launch a coroutine that ticks once per second on the main dispatcher, writing
 * new state values until the time reaches zero, then sets FINISHED. Every tick copies the latest
 * state value, so fields changed elsewhere between ticks carry through.
 */
package com.fenritia.cloudsleep.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 倒计时管理器工具类
 *
 * 功能特性:
 * - 支持实时倒计时，自动每秒更新剩余时间
 * - 倒计时状态: IDLE, RUNNING, PAUSED, FINISHED
 * - 提供进度百分比和剩余时间两种数据
 * - 通过StateFlow将数据传递到UI层
 *
 * Process-wide singleton: all screens share one countdown, and at most one tick job is meant to
 * run at a time.
 */
object CountdownManager {

    private val started = AtomicBoolean(false)
    
    // 状态枚举
    enum class CountdownState {
        IDLE, RUNNING, PAUSED, FINISHED
    }
    
    /**
     * 倒计时数据类
     * 包含倒计时的所有状态信息
     */
    data class CountdownData(
        val state: CountdownState,      // 当前状态
        val remainingMillis: Long,      // 剩余时间(毫秒)
        val totalMillis: Long,          // 总时间(毫秒)
        val progress: Float = if (totalMillis > 0) {
            (totalMillis - remainingMillis).toFloat() / totalMillis
        } else 0f  // 进度百分比 0.0-1.0
    )

    // 内部状态流
    val state = MutableStateFlow(
        CountdownData(
            CountdownState.IDLE,
            ViewEffectsHelper.getCountdownTotalMillis(),
            ViewEffectsHelper.getCountdownTotalMillis()
        )
    )
    /**
     * The live tick coroutine; each start path cancels the previous one before assigning a new
     * one, so two loops do not write state at once.
     */
    var countdownJob: Job? = null
    
    /**
     * SupervisorJob keeps a failed tick coroutine from cancelling the scope, so later launches
     * still work.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 公开状态流
    val stateFlow = state.asStateFlow()

    /**
     * 重置倒计时
     */
    @JvmStatic
    fun reset() {
        // Cancelling matters because a tick loop only rechecks the state after its delay, and
        // without this it could still write one stale remainingMillis after the reset.
        countdownJob?.cancel()
        val defaultTotal = ViewEffectsHelper.getCountdownTotalMillis()
        state.value = CountdownData(
            state = CountdownState.IDLE,
            totalMillis = defaultTotal,
            remainingMillis = defaultTotal,
            progress = 0f
        )
    }

    /**
     * 设置倒计时总时长，运行中则按新时长重新开始
     */
    fun startCountdown(millis: Long) {
        // Zero or negative lengths are ignored and nothing is persisted.
        if (millis <= 0) return
        
        // 更新持久化存储
        ViewEffectsHelper.defaultMMKV.encode("countdown_total_millis", millis)
        
        // 更新状态
        val currentState = state.value.state
        // The state field is kept, so an IDLE or PAUSED countdown just takes the new length; a
        // later resumeCountdown from PAUSED then continues from millis, not from the old remaining
        // time.
        state.value = state.value.copy(
            totalMillis = millis,
            remainingMillis = millis,
            progress = 0f
        )
        
        // 如果当前是运行状态，直接重启
        if (currentState == CountdownState.RUNNING) {
            // A running countdown restarts from the full new length, e.g. changing to 600000 while
            // running shows 600000 at progress 0 and ticks down from there.
            countdownJob?.cancel()
            val current = state.value
            if (current.state == CountdownState.RUNNING) {
                val remaining = current.remainingMillis
                if (remaining > 0) {
                    state.value = current.copy(
                        remainingMillis = remaining,
                        progress = if (current.totalMillis > 0) {
                            (current.totalMillis - remaining).toFloat() / current.totalMillis
                        } else {
                            0f
                        }
                    )
                    countdownJob = scope.launch {
                        val tickInterval = 1000L // 1秒更新一次
                        var left = remaining

                        // 循环倒计时
                        while (left > 0 && state.value.state == CountdownState.RUNNING) {
                            // The check on RUNNING happens only at the loop head, so a state
                            // change ends the loop after at most one more tick without marking
                            // FINISHED.
                            delay(tickInterval)

                            // Clamped so a length that is not a whole number of seconds ends at
                            // zero, e.g. 2500 gives 1500, 500, then 0.
                            left = maxOf(0L, left - tickInterval)
                            val latest = state.value
                            state.value = latest.copy(
                                remainingMillis = left,
                                progress = if (latest.totalMillis > 0) {
                                    (latest.totalMillis - left).toFloat() / latest.totalMillis
                                } else {
                                    0f
                                }
                            )
                        }

                        if (left <= 0) {
                            state.value = state.value.copy(
                                state = CountdownState.FINISHED,
                                remainingMillis = 0,
                                progress = 1f
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 开始播放倒计时 (恢复/开始)
     */
    fun resumeCountdown() {
        val currentState = state.value
        if (currentState.state == CountdownState.RUNNING) return
        
        // A finished countdown starts again from the stored total: reset sets IDLE, and the single
        // recursive call then takes the IDLE branch.
        if (currentState.state == CountdownState.FINISHED) {
            // 如果已结束，重置为IDLE并使用当前设置重新开始
            reset()
            resumeCountdown() // 递归调用一次，进入下面的正常流程
            return
        }

        // PAUSED continues from where it stopped; IDLE starts from totalMillis. With total 60000
        // paused at 42000, the first tick gives 41000 and progress (60000 − 41000) / 60000 ≈ 0.32.
        val remaining = if (currentState.state == CountdownState.PAUSED) {
            currentState.remainingMillis
        } else {
            // IDLE 状态，从设置的总时长开始
            currentState.totalMillis
        }

        if (remaining > 0) {
            state.value = currentState.copy(
                state = CountdownState.RUNNING,
                remainingMillis = remaining
            )
            
            countdownJob?.cancel()
            countdownJob = scope.launch {
                val tickInterval = 1000L // 1秒更新一次
                var left = remaining

                // 循环倒计时
                while (left > 0 && state.value.state == CountdownState.RUNNING) {
                    delay(tickInterval)

                    left = maxOf(0L, left - tickInterval)
                    val latest = state.value
                    state.value = latest.copy(
                        remainingMillis = left,
                        progress = if (latest.totalMillis > 0) {
                            (latest.totalMillis - left).toFloat() / latest.totalMillis
                        } else {
                            0f
                        }
                    )
                }

                if (left <= 0) {
                    state.value = state.value.copy(
                        state = CountdownState.FINISHED,
                        remainingMillis = 0,
                        progress = 1f
                    )
                }
            }
        }
    }

    /**
     * 从当前剩余时间继续倒计时
     *
     * @param remainingMillis 初始剩余时间(毫秒)
     *
     * 该方法与startCountdown类似:
     * - 可以接受任意当前剩余时间，而不仅仅是完整的定时设置
     * - 将当前剩余时间作为总时间
     */
    fun startCountdownFromCurrentState(remainingMillis: Long) {
        // 验证参数: 确保初始剩余时间有效
        if (remainingMillis <= 0) {
            // A non-positive start goes straight to FINISHED without launching a tick job.
            state.value = state.value.copy(
                state = CountdownState.FINISHED,
                remainingMillis = 0L,
                progress = 1f
            )
            return
        }

        // 更新状态为正在倒计时，并设置total = remaining(当前状态下)
        state.value = state.value.copy(
            state = CountdownState.RUNNING,
            totalMillis = remainingMillis,        // 将当前剩余时间设为总时间
            remainingMillis = remainingMillis
        )

        countdownJob?.cancel()
        countdownJob = scope.launch {
            var remaining = remainingMillis

            // 倒计时循环 - 逻辑与startCountdown相同
            while (remaining > 0 && kotlinx.coroutines.currentCoroutineContext()[kotlinx.coroutines.Job]?.isActive != false) {
                delay(1000)
                // remaining may go below zero here, so it is clamped wherever it is stored, e.g.
                // 1500 ticks to 500, then −500, which is stored as 0.
                remaining -= 1000

                val current = state.value

                // 计算进度(基于当前总时间)
                val progress = if (current.totalMillis > 0) {
                    (current.totalMillis - max(0, remaining)).toFloat() / current.totalMillis
                } else {
                    0f
                }

                // 更新UI状态
                state.value = current.copy(
                    remainingMillis = max(0, remaining),
                    progress = progress
                )
            }

            // 倒计时自然结束
            if (remaining <= 0) {
                state.value = state.value.copy(
                    state = CountdownState.FINISHED,
                    remainingMillis = 0L,
                    progress = 1f
                )
            }
        }
    }
}
