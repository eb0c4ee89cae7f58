// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request, since no ad network reads it.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder() {}

        /** Accepted and ignored: no mediation adapter runs here. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
