// Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo. No ad ever loads here, so none is
// ever handed out; the type exists only for the callers that read it.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private AdapterResponseInfo() {}

    public String getAdSourceName() {
        return null;
    }
}
