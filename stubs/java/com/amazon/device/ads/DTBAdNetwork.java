// Stand-in for the Amazon Publisher Services SDK's ad-network choice: only the value the app uses.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    CUSTOM_MEDIATION
}
