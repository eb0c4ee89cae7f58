// Stand-in for the Amazon Publisher Services SDK's DTBAdResponse: a bid, holding its price point
// and bid info. Nothing here produces one; the public constructor lets a test make one.
package com.amazon.device.ads;

public final class DTBAdResponse {
    private final String pricePoint;
    private final String bidInfo;

    public DTBAdResponse(String pricePoint, String bidInfo) {
        this.pricePoint = pricePoint;
        this.bidInfo = bidInfo;
    }

    String pricePoint() {
        return pricePoint;
    }

    String bidInfo() {
        return bidInfo;
    }
}
