package com.fenritia.cloudsleep.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 倒计时管理器工具类
 *
 * 功能特性:
 * - 支持实时倒计时，自动每秒更新剩余时间
 * - 倒计时状态: STOPPED, COUNTING, PAUSED, FINISHED
 * - 提供进度百分比和剩余时间两种数据
 * - 通过StateFlow将数据传递到UI层
 */
object CountdownManager {

    /**
     * 倒计时状态枚举
     */
    enum class CountdownState {
        STOPPED,   // 已停止或未开始
        COUNTING,  // 正在倒计时
        PAUSED,    // 已暂停
        FINISHED   // 倒计时结束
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

    // 倒计时协程的作用域
    private val scope = CoroutineScope(Dispatchers.Main)

    // 使用MutableStateFlow在内部更新状态，使用StateFlow对外暴露只读状态
    private val _state = MutableStateFlow(
        CountdownData(
            state = CountdownState.STOPPED,
            remainingMillis = 0L,
            totalMillis = 0L
        )
    )

    /**
     * 公开的只读状态流
     * UI层通过collect此流来监听倒计时状态变化
     */
    val state: StateFlow<CountdownData> = _state.asStateFlow()

    /**
     * Starts the countdown timer with the specified duration
     *
     * 启动倒计时
     *
     * @param totalMillis 倒计时总时长(毫秒)
     *
     * 执行流程:
     * 1. 验证totalMillis大于0
     * 2. 更新状态为COUNTING
     * 3. 启动协程进入循环:
     *    - 等待1000ms
     *    - 减少剩余时间
     *    - 更新状态，根据当前总时长计算进度百分比
     *    - 检查是否倒计时结束或协程被取消
     * 4. 剩余时间耗尽后，更新状态为FINISHED
     *
     * 注意:
     * - 循环在以下条件时退出:
     *   a. 剩余时间 <= 0
     *   b. 协程被取消
     */
    fun startCountdown(totalMillis: Long) {
        // 参数验证: 确保总时长有效
        if (totalMillis <= 0) {
            // A non-positive duration goes straight to FINISHED. totalMillis keeps its previous
            // value through copy.
            _state.value = _state.value.copy(
                state = CountdownState.FINISHED,
                remainingMillis = 0L,
                progress = 1f
            )
            return
        }

        // 更新初始状态，标记为正在倒计时
        _state.value = _state.value.copy(
            state = CountdownState.COUNTING,
            totalMillis = totalMillis,
            remainingMillis = totalMillis
        )

        // Remaining time is counted locally. Each tick publishes it clamped at 0.
        scope.launch {
            var remainingMillis = totalMillis

            // 倒计时循环
            while (remainingMillis > 0 && kotlinx.coroutines.currentCoroutineContext()[kotlinx.coroutines.Job]?.isActive != false) {
                delay(1000)  // 等待1秒
                // Steps are exactly 1000 ms. For example, 2500 ms ticks to 1500, 500, then -500,
                // which shows as 0 after the third second.
                remainingMillis -= 1000

                // Progress uses totalMillis from the latest state, not this call's argument. For
                // example, a total of 10000 with 3000 remaining gives 0.7.
                val current = _state.value

                // 计算新的进度百分比
                val progress = if (current.totalMillis > 0) {
                    (current.totalMillis - max(0, remainingMillis)).toFloat() / current.totalMillis
                } else {
                    0f
                }

                // 更新状态，触发UI更新
                // 使用max()确保倒计时无负数显示
                _state.value = current.copy(
                    remainingMillis = max(0, remainingMillis),
                    progress = progress
                )
            }

            // 倒计时结束，设置状态为FINISHED
            if (remainingMillis <= 0) {
                // This runs only when the count reached zero. Cancellation during delay throws
                // before this point, so the last tick's state stays.
                _state.value = _state.value.copy(
                    state = CountdownState.FINISHED,
                    remainingMillis = 0L,
                    progress = 1f                   // 进度设为100%
                )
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
            _state.value = _state.value.copy(
                state = CountdownState.FINISHED,
                remainingMillis = 0L,
                progress = 1f
            )
            return
        }

        // 更新状态为正在倒计时，并设置total = remaining(当前状态下)
        _state.value = _state.value.copy(
            state = CountdownState.COUNTING,
            totalMillis = remainingMillis,        // 将当前剩余时间设为总时间
            remainingMillis = remainingMillis
        )

        // Progress restarts from 0 against the resumed remainder. For example, resuming at 30000
        // ms gives about 0.033 after one tick.
        scope.launch {
            var remaining = remainingMillis

            // 倒计时循环 - 逻辑与startCountdown相同
            while (remaining > 0 && kotlinx.coroutines.currentCoroutineContext()[kotlinx.coroutines.Job]?.isActive != false) {
                delay(1000)
                remaining -= 1000

                val current = _state.value

                // 计算进度(基于当前总时间)
                val progress = if (current.totalMillis > 0) {
                    (current.totalMillis - max(0, remaining)).toFloat() / current.totalMillis
                } else {
                    0f
                }

                // 更新UI状态
                _state.value = current.copy(
                    remainingMillis = max(0, remaining),
                    progress = progress
                )
            }

            // 倒计时自然结束
            if (remaining <= 0) {
                _state.value = _state.value.copy(
                    state = CountdownState.FINISHED,
                    remainingMillis = 0L,
                    progress = 1f
                )
            }
        }
    }
}
