/*
 * Shows a month grid of day cells for picking a date and passes the pick back to the report. One
 * Calendar stays on the first day of the shown month. The arrow cells step it by a month, and
 * showMonth rebuilds the title and grid from it. Each day cell is coloured by whether its day key
 * is in dailyDays. A tap dismisses the dialog and then calls onDateSelected.
 * CalendarSelectionListener is a callback of that type that moves a SleepReportFragment to the
 * picked day.
 */
package com.fenritia.cloudsleep.sleepreport

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.fenritia.cloudsleep.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A month of days to pick one from; the days with a night recorded ([dailyDays], keyed
 * "yyyy-MM-dd") are marked. The arrows move a month; a tap on a day hands its start to
 * [onDateSelected] and closes.
 */
class CalendarDialog(
    context: Context,
    initialDate: Long,
    private val dailyDays: Map<String, Int>,
    private val onDateSelected: (Long) -> Unit,
) : Dialog(context) {
    /**
     * Kept on day 1 of the shown month, because showMonth walks forward from this date to fill the
     * grid.
     */
    private val month = Calendar.getInstance().apply {
        timeInMillis = initialDate
        set(Calendar.DAY_OF_MONTH, 1)
    }
    /**
     * Computed once from initialDate, so the highlighted day stays the same while the user pages
     * through months.
     */
    private val selected = SleepReportFragment.dayKey(initialDate)
    private val title = TextView(context).apply {
        id = R.id.sleepReportCalendarTitle
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 16f
    }
    private val grid = GridLayout(context).apply { columnCount = 7 }

    init {
        val dp = context.resources.displayMetrics.density
        // Builds an arrow cell: step -1 goes a month back and 1 a month forward. Calendar carries
        // the year, so December plus one becomes January of the next year.
        val arrow = { text: String, step: Int ->
            TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                textSize = 18f
                setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
                setOnClickListener {
                    month.add(Calendar.MONTH, step)
                    showMonth()
                }
            }
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(arrow("‹", -1))
            // Width 0 with weight 1 lets the title take all the space between the two arrows.
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(arrow("›", 1))
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.getColor(R.color.night_background))
            setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            addView(header)
            addView(grid)
        })
        showMonth()
    }

    private fun showMonth() {
        title.text = SimpleDateFormat("yyyy年M月", Locale.CHINA).format(month.time)
        // Every month change rebuilds the whole grid, so the old cells are removed first.
        grid.removeAllViews()
        val size = (36 * context.resources.displayMetrics.density).toInt()
        // A clone is walked so that month stays on day 1 for the next arrow tap. DAY_OF_WEEK runs
        // from Sunday = 1 to Saturday = 7, so a month starting on Monday (2) gets (2 + 5) % 7 = 0
        // blanks, and one starting on Sunday (1) gets 6.
        val day = month.clone() as Calendar
        // Monday first: blank cells before the month's first day.
        repeat((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) { grid.addView(TextView(context), size, size) }
        // Stops at the first day of the next month, whatever the month's length.
        while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
            val start = day.timeInMillis
            // The key is compared with dailyDays and selected, so both must be formed by the same
            // dayKey.
            val key = SleepReportFragment.dayKey(start)
            grid.addView(TextView(context).apply {
                text = day.get(Calendar.DAY_OF_MONTH).toString()
                tag = key
                gravity = Gravity.CENTER
                // Days with a recorded night are light blue; the others are a dim white.
                setTextColor(if (key in dailyDays) Color.rgb(120, 200, 255) else Color.argb(140, 255, 255, 255))
                if (key == selected) setBackgroundColor(Color.argb(50, 255, 255, 255))
                // The dialog is dismissed before the callback runs.
                setOnClickListener {
                    dismiss()
                    onDateSelected(start)
                }
            }, size, size)
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
    }
}

/** The calendar's pick: the report shows that day. */
class CalendarSelectionListener(private val fragment: SleepReportFragment) : (Long) -> Unit {
    override fun invoke(dayStart: Long) {
        // A pick that arrives after the fragment has left its activity is dropped.
        if (!fragment.isAdded) return
        fragment.calendar.timeInMillis = dayStart
        fragment.selectedSessionId = null
        fragment.refreshContent()
    }
}
