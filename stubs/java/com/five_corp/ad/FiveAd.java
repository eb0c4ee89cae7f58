// Stand-in for the FiveAd SDK's FiveAd entry point: there is no ad network here, so initialisation
// has nothing to do and always succeeds.
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static volatile boolean initialized;

    private FiveAd() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        initialized = true;
    }
}
