/*
 * Describes one HTTP call as a set of final fields fixed at build time. Builder starts from
 * defaults, takes the URL string in its constructor and optional setters in any order, and build()
 * checks the combination before copying its fields into a new request. Headers and Parameters each
 * keep their own insertion-ordered copy of the map given to them. Parameters turns its entries
 * into a form-encoded POST body.
 */
package jp.obnotia.sscore.http;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.obnotia.sscore.type.Optional;

/**
 * An immutable HTTP request, made by {@link Builder} and sent by an {@link SSCoreHttpClient}.
 */
public final class SSCoreHttpRequest {

    /**
     * Parsed once by the Builder constructor. AggregationRequest joins requests whose method name
     * and URL string are equal.
     */
    public final @NonNull URL                  url;
    public final @NonNull Method               method;
    public final boolean                       useCaches;
    public final @NonNull Timeout              connectTimeout;
    public final @NonNull Timeout              readTimeout;
    public final @NonNull Optional<Headers>    headers;
    /**
     * Present only with POST, because build rejects any other method that has parameters.
     */
    public final @NonNull Optional<Parameters> parameters;
    public final int                           retryCount;

    /**
     * Private, so every instance comes from Builder.build and has passed its method check.
     */
    private SSCoreHttpRequest(final @NonNull Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.useCaches = builder.useCaches;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.headers = builder.headers;
        this.parameters = builder.parameters;
        this.retryCount = builder.retryCount;
    }

    public enum Method {
        GET,
        POST,
    }

    /**
     * Exception thrown when the request cannot be built from the given parameters.
     */
    public static final class InvalidRequestParameterException extends Exception {
        public InvalidRequestParameterException(final @NonNull String message) {
            super(message);
        }
    }

    public static final class Timeout {
        public final int inMilliseconds;

        /**
         * Only reachable through inSeconds, so each value is a whole number of seconds in
         * milliseconds.
         */
        private Timeout(final int inMilliseconds) {
            this.inMilliseconds = inMilliseconds;
        }

        @NonNull
        public static Timeout inSeconds(final int seconds) {
            // Example: inSeconds(5) gives 5000 ms. The product is int arithmetic with no range
            // check, so inputs above 2147483 seconds wrap, and zero or negative values pass
            // through unchanged.
            return new Timeout(seconds * 1000);
        }
    }

    /**
     * Request headers, added to the connection in their insertion order.
     */
    public static final class Headers {
        private final @NonNull Map<String, String> headers;

        public Headers(final @NonNull Map<String, String> headers) {
            // Copied into a LinkedHashMap so later changes to the caller's map do not reach the
            // request, and iteration keeps the order the caller's map gave.
            this.headers = new LinkedHashMap<>(headers);
        }

        @NonNull
        public Map<String, String> headers() {
            // Returns a fresh copy, so callers can't modify the stored headers through it.
            return new LinkedHashMap<>(this.headers);
        }
    }

    /**
     * Form parameters, sent as the body of a POST request.
     */
    public static final class Parameters {
        private final @NonNull Map<String, String> parameters;

        public Parameters(final @NonNull Map<String, String> parameters) {
            this.parameters = new LinkedHashMap<>(parameters);
        }

        /**
         * Returns the parameters as application/x-www-form-urlencoded UTF-8 bytes. The charset is
         * named as a String because URLEncoder.encode(String, Charset) needs Android API 33.
         */
        @NonNull
        public byte[] toData() throws UnsupportedEncodingException {
            final StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
                // The separator goes only before the second and later pairs, and an empty map
                // yields a zero-length body.
                if (buf.length() > 0) {
                    buf.append('&');
                }
                // Example: {q=a b, n=1} becomes q=a+b&n=1, since URLEncoder turns a space into '+'
                // and percent-encodes other reserved characters.
                buf.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The encoded text is plain ASCII, so its UTF-8 bytes match its characters one to one.
            return buf.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Defaults: GET, no headers, no parameters, caches off, no retries, 5 second timeouts.
     */
    public static final class Builder {
        private final @NonNull URL            url;
        private @NonNull Method               method = Method.GET;
        private boolean                       useCaches = false;
        private @NonNull Timeout              connectTimeout = Timeout.inSeconds(5);
        private @NonNull Timeout              readTimeout = Timeout.inSeconds(5);
        private @NonNull Optional<Headers>    headers = Optional.empty();
        private @NonNull Optional<Parameters> parameters = Optional.empty();
        private int                           retryCount = 0;

        /**
         * Throws MalformedURLException when the string has no known protocol or can't be parsed,
         * so no builder exists for such a URL.
         */
        public Builder(final @NonNull String url) throws MalformedURLException {
            this.url = new URL(url);
        }

        @NonNull
        public Builder withMethod(final @NonNull Method method) {
            this.method = method;
            return this;
        }

        @NonNull
        public Builder withUseCaches(final boolean useCaches) {
            this.useCaches = useCaches;
            return this;
        }

        @NonNull
        public Builder withConnectTimeout(final @NonNull Timeout timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        @NonNull
        public Builder withReadTimeout(final @NonNull Timeout timeout) {
            this.readTimeout = timeout;
            return this;
        }

        @NonNull
        public Builder withHeaders(final @NonNull Headers headers) {
            this.headers = Optional.of(headers);
            return this;
        }

        @NonNull
        public Builder withParameters(final @NonNull Parameters parameters) {
            this.parameters = Optional.of(parameters);
            return this;
        }

        @NonNull
        public Builder withRetryCount(final int retryCount) {
            // Stored as given, with no range check.
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Parameters are only sent as a POST body, so a GET with parameters is rejected rather
         * than sent without them.
         */
        @NonNull
        public SSCoreHttpRequest build() throws InvalidRequestParameterException {
            // Example: GET with parameters throws, while POST with or without parameters and GET
            // without them all build.
            if (this.method != Method.POST && this.parameters.isPresent()) {
                throw new InvalidRequestParameterException("Parameters are only sent with POST, but method is " + this.method.name());
            }
            // The request copies each builder field, so changing the builder afterwards leaves
            // this request as it is. The Headers and Parameters objects themselves are shared.
            return new SSCoreHttpRequest(this);
        }
    }
}
