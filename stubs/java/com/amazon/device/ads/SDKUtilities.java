// Stand-in for the Amazon Publisher Services SDK's SDKUtilities: reads a bid response's own values.
package com.amazon.device.ads;

public final class SDKUtilities {
    private SDKUtilities() {}

    public static String getPricePoint(DTBAdResponse response) {
        return response.pricePoint();
    }

    public static String getBidInfo(DTBAdResponse response) {
        return response.bidInfo();
    }
}
