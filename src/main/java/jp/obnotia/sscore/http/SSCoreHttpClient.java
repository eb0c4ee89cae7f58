/*
 * Defines the HTTP client contract and the value types it reports. Subclasses implement the
 * listener-based request, and the final overload turns it into a Future that is completed with the
 * listener's Result. Response stores the status, the headers and a fully buffered body, which can
 * be read as a byte copy, a String or a JSONObject; each reader returns empty when the body is
 * absent or cannot be read. Error pairs a Code with a message and is built through one factory
 * method per failure kind.
 */
package jp.obnotia.sscore.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SSCoreHttpClient implements Serializable {

    @NonNull
    public final Future request(final @NonNull SSCoreHttpRequest request) {
        final CompletableFuture<Result> future = new CompletableFuture<>();
        // The future completes only when the subclass invokes the listener, on whatever thread it
        // uses. Until then, get() on the returned Future blocks.
        request(request, result -> future.complete(result));
        return future;
    }

    public abstract void request(@NonNull SSCoreHttpRequest request, @Nullable OnRequestCompleteListener listener);

    public interface OnRequestCompleteListener {
        void onRequestCompleted(@NonNull Result result);
    }

    public static final class Response {
        public final int statusCode;
        public final Map headers;
        public final Optional<byte[]> body;

        /**
         * A null stream gives an empty body. Otherwise, the stream is read to its end and copied
         * twice, first into a ByteArrayInputStream and then into the stored array. The caller's
         * stream is not closed here.
         */
        public Response(final int statusCode, final Map headers, final @Nullable InputStream inputStream) throws IOException {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = inputStream != null ? Optional.of(drain(copy(inputStream))) : Optional.empty();
        }

        public Response(final int statusCode, final Map headers, final @NonNull String data) {
            this.statusCode = statusCode;
            this.headers = headers;
            // A body built from a String is stored as its UTF-8 bytes.
            this.body = Optional.of(data.getBytes(StandardCharsets.UTF_8));
        }

        public static ByteArrayInputStream copy(final @NonNull InputStream inputStream) throws IOException {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            int n;
            final byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream, and a read of 0 bytes continues the loop. For
            // example, 2500 bytes arrive as chunks of 1024, 1024 and 452.
            while (-1 < (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
            output.flush();
            return new ByteArrayInputStream(output.toByteArray());
        }

        public static byte[] drain(final @NonNull ByteArrayInputStream inputStream) throws IOException {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            int n;
            final byte[] buffer = new byte[1024];
            while (-1 < (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
            output.flush();
            inputStream.close();
            return output.toByteArray();
        }

        @NonNull
        public Optional<byte[]> readData() {
            try {
                final byte[] b = this.body.unwrap();
                // Returns a fresh copy, so callers cannot change the stored body array.
                return Optional.of(Arrays.copyOf(b, b.length));
            } catch (Optional.NotPresentException e) {
                return Optional.empty();
            }
        }

        @NonNull
        public Optional<JSONObject> readJson() {
            try {
                final byte[] b = this.body.unwrap();
                final InputStream inputStream = new ByteArrayInputStream(b);
                // No charset is passed, so the bytes are decoded with the platform default
                // charset.
                final Reader reader = new InputStreamReader(inputStream);
                final StringBuilder buf = new StringBuilder();
                char[] data = new char[1024];
                int n;
                while (0 <= (n = reader.read(data))) {
                    buf.append(data, 0, n);
                }
                inputStream.close();
                final String maybeJson = buf.toString();
                // Text that is not a valid JSON object throws JSONException, which yields empty.
                // So empty means either no body or an unparsable body.
                return Optional.of(new JSONObject(maybeJson));
            } catch (Optional.NotPresentException | JSONException | IOException e) {
                return Optional.empty();
            }
        }

        @NonNull
        public Optional<String> readString() {
            try {
                final InputStream inputStream = new ByteArrayInputStream(this.body.unwrap());
                final Reader reader = new InputStreamReader(inputStream);
                final StringBuilder buf = new StringBuilder();
                char[] data = new char[1024];
                int n;
                while (0 <= (n = reader.read(data))) {
                    buf.append(data, 0, n);
                }
                inputStream.close();
                return Optional.of(buf.toString());
            } catch (Optional.NotPresentException | IOException e) {
                return Optional.empty();
            }
        }
    }

    public static final class Error {
        public final @NonNull Code    code;
        public final @NonNull String  message;

        public Error(final @NonNull Code code, final @NonNull String message) {
            this.code = code;
            this.message = message;
        }

        @NonNull
        public static Error errorStatusCode(final int statusCode) {
            final String message = "HTTP status code is " + statusCode;
            return new Error(Code.ERROR_STATUS_CODE, message);
        }

        @NonNull
        public static Error invalidRequestParameter(final Exception e) {
            // A null exception, or one without a message, gives an empty message string.
            final String message = (e != null && e.getMessage() != null) ? e.getMessage() : "";
            return new Error(Code.INVALID_REQUEST_PARAMETER, message);
        }

        @NonNull
        public static Error openConnectionFailed(final Exception e) {
            final String message = (e != null && e.getMessage() != null) ? e.getMessage() : "";
            return new Error(Code.OPEN_CONNECTION_FAILED, message);
        }

        @NonNull
        public static Error requestFailed(final Exception e) {
            final String message = (e != null && e.getMessage() != null) ? e.getMessage() : "";
            return new Error(Code.REQUEST_FAILED, message);
        }

        @Override
        public String toString() {
            // For example, errorStatusCode(404) prints as Error { code: ERROR_STATUS_CODE,
            // message: HTTP status code is 404 }.
            return "Error { code: " + this.code.name() + ", message: " + this.message + " }";
        }

        public enum Code {
            REQUEST_FAILED,
            INVALID_REQUEST_PARAMETER,
            OPEN_CONNECTION_FAILED,
            ERROR_STATUS_CODE,
        }
    }
}
