package timer

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.tellalor.mvp.Action

/**
 * The countdown chooser's presenter: [timerState] hands out the lengths it offers, in minutes, one
 * value at a time (0 is the custom entry, which opens the custom screen).
 */
class CounterDownViewModel : Action {

    class TimerState(minutes: List<Int>) {
        val liveData: LiveData<Int> = liveData { minutes.forEach { emit(it) } }
    }

    private val state = TimerState(listOf(15, 30, 45, 60, 90, 120, 0))

    fun timerState(): TimerState = state

    override fun execute() {}
}
