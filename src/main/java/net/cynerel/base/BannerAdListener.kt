/*
 * Logs AdMob banner events and prefixes every message with showBannerAd; it holds no state and
 * does nothing beyond logging.
 */
package net.cynerel.base

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdListener : AdListener() {
    /**
     * Unlike AdmobAdListener, it logs no response info on load because it holds no AdView.
     */
    override fun onAdLoaded() {
        Log.d("AdMob", "showBannerAd - AdMob広告読み込み成功")
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.e("AdMob", "showBannerAd - AdMob広告読み込み失敗: ${adError.message}")
        Log.e("AdMob", "showBannerAd - エラーコード: ${adError.code}")
        Log.e("AdMob", "showBannerAd - エラードメイン: ${adError.domain}")
    }

    override fun onAdClicked() {
        Log.d("AdMob", "showBannerAd - AdMob広告クリック")
    }

    override fun onAdOpened() {
        Log.d("AdMob", "showBannerAd - AdMob広告が開かれました")
    }

    override fun onAdClosed() {
        Log.d("AdMob", "showBannerAd - AdMob広告が閉じられました")
    }

    fun onFailedToReceiveAd(adView: AdView) {
        Log.e("AdMob", "showBannerAd - 旧API: 広告受信失敗")
    }
}
