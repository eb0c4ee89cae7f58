// Stand-in for the FiveAd SDK's FiveAdConfig: the app ID given to FiveAd.initialize.
package com.five_corp.ad;

public final class FiveAdConfig {
    private final String appId;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
