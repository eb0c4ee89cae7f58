// Stand-in for the Amazon Publisher Services SDK's DTBAdView: a plain, empty view. There is no ad
// network here to fetch a creative from, so every fetch answers "no fill" (onAdFailed).
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class DTBAdView extends FrameLayout {
    private final DTBAdBannerListener listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    /** Answers onAdFailed later on the main looper, never inside this call. */
    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailed(this);
            }
        });
    }
}
