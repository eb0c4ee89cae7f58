/*
 * Records the outcome of one of several Amazon banner bid requests in shared state on
 * MainActivity. Both success and failure increment activity.adLoadCount while holding a lock on
 * the activity. The callback that brings the count up to mainAmazonAdLoadsNum calls
 * processAdResults.
 */
package net.cynerel.base

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.SDKUtilities

class AmazonBannerAdCallback(private val attempt: Int, private val activity: MainActivity) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        Log.e("Amazon_Ad", "Oops banner ad load has failed (attempt $attempt): ${adError.message}")
        Log.e("Amazon_Ad", "Error code: ${adError.code}")
        // The lock keeps each increment and its threshold check together, so two callbacks cannot
        // read the same count.
        synchronized(activity) {
            activity.adLoadCount++
            if (activity.adLoadCount >= activity.mainAmazonAdLoadsNum) {
                activity.processAdResults()
            }
        }
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        Log.d("Amazon_Ad", "Amazon_Ad on Main Success (attempt $attempt)")
        val pricePoint = SDKUtilities.getPricePoint(dtbAdResponse)
        val predefinedCpm = activity.mAmazonApsCpmMap[pricePoint]

        Log.d("Amazon_Ad", "Ad $attempt - Price point: $pricePoint, CPM: $predefinedCpm")

        synchronized(activity) {
            activity.adResponses.add(dtbAdResponse)
            // A price point missing from mAmazonApsCpmMap leaves the response without a CPM entry,
            // but it is still kept and counted.
            predefinedCpm?.let {
                activity.adCpmMap[dtbAdResponse] = it
            }
            activity.adLoadCount++

            if (activity.adLoadCount >= activity.mainAmazonAdLoadsNum) {
                // すべての広告のロードが完了したら、processAdResultsを呼び出す
                activity.processAdResults()
            }
        }
    }
}
