/*
 * Combines a Tencent X5 WebView and a progress bar from layout_x5_webview into one FrameLayout
 * that can be declared in XML. The constructor inflates the children, configures the WebView
 * settings, and attaches client objects that are given this wrapper.
 */
package com.fenritia.cloudsleep.webview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.tencent.smtt.sdk.WebView
import com.fenritia.cloudsleep.R
import common.X5WebChromeClient
import common.X5WebViewClient

class X5WebViewWrapper: FrameLayout {

    /**
     * Public so that hosts such as WebViewActivity can load and destroy pages on it directly.
     */
    lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        // Attaching to this inflates the children straight into the wrapper, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_x5_webview, this, true)
        webView = findViewById(R.id.web)
        progressBar = findViewById(R.id.progressBar)
        // Advanced settings
        val settings = webView.settings
        // Only this setting is guarded; a failure is printed and the remaining settings still
        // apply.
        try {
            settings.setJavaScriptEnabled(true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        settings.setDomStorageEnabled(true)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // Script may open windows automatically, but multiple-window support is off.
        settings.setSupportMultipleWindows(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.setWebViewClient(X5WebViewClient(this))
        webView.setWebChromeClient(X5WebChromeClient(this))
    }
}
