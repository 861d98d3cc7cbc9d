/*
 * Builds the pull-to-refresh header used with the SmartRefreshLayout library as one centred line
 * of text. The layout calls onStateChanged on each change of its refresh state, and the label's
 * text follows the new state.
 */
package com.fenritia.cloudsleep.main.like

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/** The pull-to-refresh header of the app's lists: one line that says what a pull does now. */
class RefreshHandler(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.text_secondary))
        setText(R.string.refresh_pull)
    }

    init {
        // Translate makes the header slide along with the content as it is pulled.
        mSpinnerStyle = SpinnerStyle.Translate
        // 16dp in pixels, truncated: at density 1.5 this is 24 px above and below the text.
        val padding = (16 * resources.displayMetrics.density).toInt()
        label.setPadding(0, padding, 0, padding)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        label.setText(
            when (newState) {
                // The text changes once a release would start a refresh.
                RefreshState.ReleaseToRefresh -> R.string.refresh_release
                // RefreshReleased shares the loading text, so it shows as soon as the finger
                // lifts. Any other state, including the idle one after a refresh, goes back to the
                // pull text.
                RefreshState.Refreshing, RefreshState.RefreshReleased -> R.string.refresh_loading
                else -> R.string.refresh_pull
            }
        )
    }
}
