package common

import android.view.View
import android.widget.ProgressBar
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.webview.X5WebViewWrapper
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/** Keeps the pages of [wrapper]'s web view inside it and hides its progress bar when a page is done. */
class X5WebViewClient(private val wrapper: X5WebViewWrapper) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        wrapper.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }
}
