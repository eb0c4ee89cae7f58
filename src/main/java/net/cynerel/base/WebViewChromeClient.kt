/*
 * Mirrors WebView load progress into the activity: while loading, the title reads Loading... and
 * the horizontal bar tracks the percentage. At 100 the page title is stored unless it contains
 * calcal, the stored title is shown, and the bar is hidden.
 */
package net.cynerel.base

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class WebViewChromeClient(private val myActivity: Activity, private val webViewActivity: WebViewActivity) :
    WebChromeClient() {
    override fun onProgressChanged(view: WebView, progress: Int) {
        myActivity.title = "Loading..."
        webViewActivity.getMProgressBarHorizontal()?.progress = progress
        if (progress == 100) {
            val title = webViewActivity.mWebView?.title ?: ""
            if (!title.contains("calcal")) {
                webViewActivity.mTitle = title
            }
            myActivity.title = webViewActivity.mTitle
            webViewActivity.getMProgressBarHorizontal()?.visibility = View.GONE
        }
    }

    fun onSelectionStart(view: WebView) {
    }
}
