/*
 * Logs the lifecycle of the AdMob banner in the given AdView, including the mediation adapter and
 * ad source that served a loaded ad, and changes no state.
 */
package net.cynerel.base

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class AdmobAdListener(private val adView: AdView) : AdListener() {
    override fun onAdLoaded() {
        Log.d("AdMob", "AdMob広告読み込み成功")

        // どのアダプターが使用されているかを確認
        val responseInfo = adView.responseInfo
        val mediationAdapterClassName = responseInfo?.mediationAdapterClassName

        // メディエーションの広告ソースを確認
        val adapterResponseInfo = responseInfo?.loadedAdapterResponseInfo
        val adSourceName = adapterResponseInfo?.adSourceName

        Log.d("AdMob", "Loaded by: $mediationAdapterClassName / Source: $adSourceName")
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.e("AdMob", "AdMob広告読み込み失敗: ${adError.message}")
        Log.e("AdMob", "エラーコード: ${adError.code}")
        Log.e("AdMob", "エラードメイン: ${adError.domain}")
    }

    override fun onAdClicked() {
        Log.d("AdMob", "AdMob広告クリック")
    }

    override fun onAdOpened() {
        Log.d("AdMob", "AdMob広告が開かれました")
    }

    override fun onAdClosed() {
        Log.d("AdMob", "AdMob広告が閉じられました")
    }
}
