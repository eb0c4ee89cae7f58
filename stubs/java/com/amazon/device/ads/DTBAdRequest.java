// Stand-in for the Amazon Publisher Services SDK's DTBAdRequest: a bid request. There is no ad
// network here, so every load answers "no fill".
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DTBAdRequest {
    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {}

    public void setSizes(DTBAdSize... sizes) {}

    /** Answers "no fill" through the callback later on the main looper, never inside this call. */
    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onFailure(new AdError(1, "No fill: there is no ad network in this build.")));
    }
}
