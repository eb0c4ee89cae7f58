/*
 * Reveals the given FrameLayout once the ad SDK reports that an ad was shown; all the other SDK
 * callbacks are left empty.
 */
package net.cynerel.base

import android.view.View
import android.widget.FrameLayout

import jp.co.imobile.sdkads.android.FailNotificationReason
import jp.co.imobile.sdkads.android.ImobileSdkAdListener

internal class ImobileAdListener(private val imobileAdLayout: FrameLayout) : ImobileSdkAdListener() {
    // adを表示する準備が完了すると呼ばれる
    override fun onAdReadyCompleted() {
    }

    // adを表示すると呼ばれる
    override fun onAdShowCompleted() {
        // Nothing in this class hides the layout again, so after close or failure it stays
        // visible.
        imobileAdLayout.visibility = View.VISIBLE
    }

    // adのクリック処理を終えると呼ばれる
    override fun onAdCliclkCompleted() {
    }

    // adを閉じたのち呼ばれる
    override fun onAdCloseCompleted() {
    }

    // adやSDKの異常が発生した際に呼ばれる
    override fun onFailed(reason: FailNotificationReason) {
    }
}
