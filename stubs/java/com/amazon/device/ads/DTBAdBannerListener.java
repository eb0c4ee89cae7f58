// Stand-in for the Amazon Publisher Services SDK's DTBAdBannerListener: the events of a banner view.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdBannerListener {
    void onAdLoaded(View adView);

    void onAdFailed(View adView);

    void onImpressionFired(View adView);

    void onAdClicked(View adView);

    void onAdLeftApplication(View adView);

    void onAdOpen(View adView);

    void onAdClosed(View adView);
}
