// Stand-in for the Google Mobile Ads SDK's MobileAds entry point: there is no ad network here, so
// initialisation has nothing to do and always completes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {}

    /** Called once initialisation has finished. */
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** Result handed to the listener; it carries nothing. */
    public static final class InitializationStatus {
        private InitializationStatus() {}
    }

    /** Succeeds: the listener is called later on the main looper, never inside this call. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
