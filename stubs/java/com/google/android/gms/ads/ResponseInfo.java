// Stand-in for the Google Mobile Ads SDK's ResponseInfo. No ad ever loads here, so AdView never
// hands one out; the type exists only for the callers that read it.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {}

    public String getMediationAdapterClassName() {
        return null;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return null;
    }
}
