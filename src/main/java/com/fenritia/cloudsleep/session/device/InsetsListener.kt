package com.fenritia.cloudsleep.session.device

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * The device list screen's listeners: on the root it pads the content by the system bars (the
 * screen draws under them), on the refresh layout a pull reloads the list.
 */
internal class InsetsListener(private val activity: DeviceSessionsActivity) : OnApplyWindowInsetsListener, OnRefreshListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        activity.viewModel.load(true)
    }
}
