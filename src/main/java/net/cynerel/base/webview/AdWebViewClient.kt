/*
 * Hands each navigation the WebView would follow to ChromeTabs.lanchChromeTabs instead of loading
 * it inside the view.
 */
package net.cynerel.base.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import net.cynerel.base.ChromeTabs

class AdWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        ChromeTabs.lanchChromeTabs(view?.context, request?.url.toString())
        // Returning true tells the WebView not to load the URL itself.
        return true
    }
}
