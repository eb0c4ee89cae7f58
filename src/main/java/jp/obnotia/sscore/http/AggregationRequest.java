package jp.obnotia.sscore.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obnotia.sscore.logger.SSCoreLogger;

/**
 * Hands requests to the wrapped client. While a request with the same method and URL is in flight,
 * a new request only adds its listener to it, and every waiting listener gets the one Result.
 */
final class AggregationRequest extends SSCoreHttpClient {

    public final @NonNull SSCoreHttpClient client;

    // Listeners waiting for the request in flight, keyed by method and URL. Guarded by itself.
    private final @NonNull Map<String, List<OnRequestCompleteListener>> waiting = new HashMap<>();

    public AggregationRequest(final @NonNull SSCoreHttpClient client) {
        this.client = client;
    }

    @Override
    public void request(final @NonNull SSCoreHttpRequest request, final @Nullable OnRequestCompleteListener listener) {
        // URL.toString, not URL.equals, which resolves the host.
        final String key = request.method.name() + " " + request.url.toString();
        synchronized (this.waiting) {
            final List<OnRequestCompleteListener> listeners = this.waiting.get(key);
            if (listeners != null) {
                SSCoreLogger.DEFAULT.debug("Joins the request in flight: " + key);
                listeners.add(listener);
                return;
            }
            final List<OnRequestCompleteListener> first = new ArrayList<>();
            first.add(listener);
            this.waiting.put(key, first);
        }

        // The lock is released before sending, so a client that answers at once still finds the
        // entry to remove.
        this.client.request(request, result -> {
            final List<OnRequestCompleteListener> listeners;
            synchronized (this.waiting) {
                listeners = this.waiting.remove(key);
            }
            SSCoreLogger.DEFAULT.debug("Aggregated request finished for " + listeners.size() + " listener(s): " + key);
            for (OnRequestCompleteListener given : listeners) {
                if (given != null) {
                    given.onRequestCompleted(result);
                }
            }
        });
    }
}
