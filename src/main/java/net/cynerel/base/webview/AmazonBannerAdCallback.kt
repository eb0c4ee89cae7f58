package net.cynerel.base.webview

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.SDKUtilities

import net.cynerel.base.WebViewActivity

/**
 * One callback per bid request. adIndex only appears in logs.
 */
internal class AmazonBannerAdCallback(
    private val adIndex: Int, private val webViewActivity: WebViewActivity
) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        val message = adError.message
        Log.e("Amazon_Ad", "Oops banner ad load has failed (attempt $adIndex): $message")

        // Still need to increment counter even on failure
        synchronized(webViewActivity) {
            webViewActivity.adLoadCount++

            // If all ads have finished loading, start rendering
            if (webViewActivity.adLoadCount >= webViewActivity.webviewAmazonAdLoadsNum) {
                webViewActivity.processAdResults()
            }
        }
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        val pricePoint = SDKUtilities.getPricePoint(dtbAdResponse)
        // cpm is null when the price point is missing from the map. The response is still kept,
        // just without a CPM entry.
        val cpm = webViewActivity.mAmazonApsCpmMap[pricePoint]

        Log.d("Amazon_Ad", "Ad " + adIndex + " - Price point: " + pricePoint + ", CPM: " + cpm)

        // Thread-safe operations with synchronized block
        synchronized(webViewActivity) {
            // Add the response to our list
            webViewActivity.adResponses.add(dtbAdResponse)

            // Handle the CPM value for this ad
            if (cpm != null) {
                webViewActivity.adCpmMap[dtbAdResponse] = cpm
            }

            webViewActivity.adLoadCount++

            // If all ads have finished loading, start rendering
            if (webViewActivity.adLoadCount >= webViewActivity.webviewAmazonAdLoadsNum) {
                webViewActivity.processAdResults()
            }
        }
    }
}
