package common

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.webview.X5WebViewWrapper
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/** Shows a page's loading progress in [wrapper]'s progress bar and its title as the screen's title. */
class X5WebChromeClient(private val wrapper: X5WebViewWrapper) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        wrapper.findViewById<ProgressBar>(R.id.progressBar)?.apply {
            progress = newProgress
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        (wrapper.context as? Activity)?.title = title.orEmpty()
    }
}
