package net.cynerel.base

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

object ChromeTabs {
    /**
     * Opens the URL in a Custom Tab. A null context does nothing.
     */
    @JvmStatic
    fun lanchChromeTabs(context: Context?, url: String) {
        if (context == null) return
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
