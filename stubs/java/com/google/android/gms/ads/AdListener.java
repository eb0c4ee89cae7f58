// Stand-in for the Google Mobile Ads SDK's AdListener: the ad events a caller may override, all
// doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdClicked() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
