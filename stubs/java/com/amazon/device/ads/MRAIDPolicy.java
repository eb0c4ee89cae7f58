// Stand-in for the Amazon Publisher Services SDK's MRAID policy choice: only the value the app sets.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
