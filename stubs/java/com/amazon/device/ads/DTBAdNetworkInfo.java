// Stand-in for the Amazon Publisher Services SDK's DTBAdNetworkInfo: names the network a bid
// request goes through.
package com.amazon.device.ads;

public final class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
