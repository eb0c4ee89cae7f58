/*
 * Factory for clients: newClient returns the HttpURLConnection-based client, and
 * newAggregationRequest wraps a given client, or a new default one, in AggregationRequest.
 */
package jp.obnotia.sscore.http;

import androidx.annotation.NonNull;

public final class SSCoreHttp {

    @NonNull
    public static SSCoreHttpClient newAggregationRequest() {
        return newAggregationRequest(newClient());
    }

    @NonNull
    public static SSCoreHttpClient newAggregationRequest(final @NonNull SSCoreHttpClient client) {
        return new AggregationRequest(client);
    }

    @NonNull
    public static SSCoreHttpClient newClient() {
        return new HttpClient();
    }
}
