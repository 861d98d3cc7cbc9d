/*
 * Shows a web page in its own activity. initView loads the url extra into the wrapped X5 WebView,
 * initData styles the window, and onDestroy tears the view down.
 */
package com.fenritia.cloudsleep.webview

import android.view.LayoutInflater
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Action
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.databinding.ActivityWebViewBinding
import com.fenritia.cloudsleep.view.StatusBarStyler
import common.CustomPresenter

class WebViewActivity : BaseVBActivity<ActivityWebViewBinding, Marker, CustomPresenter>() {

    companion object {
        const val DEFAULT_STATE = 0
    }

    override fun createPresenter(): Action = CustomPresenter(DEFAULT_STATE)

    override val bindingInflater: (LayoutInflater) -> ActivityWebViewBinding
        get() = ActivityWebViewBinding::inflate

    override fun initView() {
        // A missing url extra becomes an empty string, which is still passed to loadUrl.
        val url = intent.getStringExtra("url") ?: ""
        val webView = binding.webView.webView
        webView.loadUrl(url)
    }

    override fun initData() {
        StatusBarStyler.applyWindowStyle(window)
    }

    override fun onDestroy() {
        val web = binding.webView
        // Swaps in a blank page and clears history before destroying, while binding is still
        // reachable; super.onDestroy runs last.
        web.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        web.webView.clearHistory()
        web.webView.destroy()
        super.onDestroy()
    }
}
