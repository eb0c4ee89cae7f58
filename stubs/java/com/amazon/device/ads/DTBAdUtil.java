// Stand-in for the Amazon Publisher Services SDK's DTBAdUtil: builds the AdMob extras bundle for a
// slot and converts dp to device pixels.
package com.amazon.device.ads;

import android.content.res.Resources;
import android.os.Bundle;

public final class DTBAdUtil {
    private DTBAdUtil() {}

    /** A bundle holding the slot UUID, width and height. */
    public static Bundle createAdMobBannerRequestBundle(String slotUuid, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("slotUuid", slotUuid);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    /** dp times the display density. */
    public static int sizeToDevicePixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
