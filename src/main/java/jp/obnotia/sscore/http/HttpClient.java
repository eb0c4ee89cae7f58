/*
 * Sends one HTTP request with HttpURLConnection on a background thread and passes a Result to a
 * listener. request starts a new single-thread executor that runs execute. execute calls
 * openConnection to set the method, caching, timeouts and headers; for POST, it also writes the
 * encoded parameters as the body before connecting. execute then maps statuses 200 to 399 to a
 * success Response with a buffered body, maps other statuses to an error Result, and retries
 * itself on exceptions while the response is read. Each attempt's connection is disconnected when
 * that attempt ends.
 */
package jp.obnotia.sscore.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

final class HttpClient extends SSCoreHttpClient {

    public HttpClient() {
    }

    public static HttpURLConnection openConnection(SSCoreHttpRequest request)
            throws SSCoreHttpRequest.InvalidRequestParameterException,
            IOException {
        final HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        connection.setUseCaches(request.useCaches);
        connection.setRequestMethod(request.method.name());
        connection.setConnectTimeout(request.connectTimeout.inMilliseconds);
        connection.setReadTimeout(request.readTimeout.inMilliseconds);

        // set http header
        try {
            // When the request has no headers, unwrap throws NotPresentException, which the empty
            // catch swallows, so no request properties are added.
            final Map<String, String> headers = request.headers.unwrap().headers();
            final Set<String> keys = headers.keySet();
            for (String key : keys) {
                connection.addRequestProperty(key, headers.get(key));
            }
        } catch (Optional.NotPresentException e) { /* NOP */ };

        // Only POST sends a body; for any other method, parameters are ignored even when present.
        if (request.method == SSCoreHttpRequest.Method.POST) {
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // set http body data
            try {
                final byte[] data = request.parameters.unwrap().toData();
                // An empty payload opens no output stream at all.
                if (data.length > 0) {
                    BufferedOutputStream outputStream = null;
                    try {
                        outputStream = new BufferedOutputStream(connection.getOutputStream());
                        outputStream.write(data);
                        outputStream.flush();
                    } catch (IOException e) {
                        SSCoreLogger.DEFAULT.error("Failed to write data to output stream.");
                        // The write error is rethrown after logging, so execute reports it as
                        // OPEN_CONNECTION_FAILED and does not retry.
                        throw e;
                    } finally {
                        // A failure to close is only logged, so it cannot replace the result of
                        // the write above.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            SSCoreLogger.DEFAULT.error("Failed to close output stream.");
                        }
                    }
                }
            } catch (Optional.NotPresentException e) { /* NOP */ }
        }

        // open the connection.
        connection.connect();

        return connection;
    }

    /**
     * retryCount is the number of retries left, so a value of 2 allows up to three attempts. Only
     * exceptions thrown while reading the status or body lead to a retry. Failures in
     * openConnection and error statuses return at once.
     */
    public static Result execute(final SSCoreHttpRequest request, int retryCount) {
        final HttpURLConnection connection;
        try {
            connection = openConnection(request);
        } catch (SSCoreHttpRequest.InvalidRequestParameterException e) {
            SSCoreLogger.DEFAULT.error("Invalid request parameters.", e);
            return Result.failure(Error.invalidRequestParameter(e));
        } catch (Exception e) {
            SSCoreLogger.DEFAULT.error("Failed to open connection.", e);
            return Result.failure(Error.openConnectionFailed(e));
        }

        try {
            final int statusCode = connection.getResponseCode();
            final String message = connection.getResponseMessage();

            SSCoreLogger.DEFAULT.debug("HTTP request finished. HTTP status code is " + statusCode + ". " + message);

            // Redirect statuses such as 302 also count as success. The Response constructor reads
            // the whole input stream before disconnect runs.
            if (200 <= statusCode && statusCode < 400) {
                return Result.success(new Response(statusCode, connection.getHeaderFields(), connection.getInputStream()));
            } else {
                return Result.failure(Error.errorStatusCode(statusCode));
            }
        } catch (Exception e) {
            SSCoreLogger.DEFAULT.error("HTTP request failed.", e);

            // Retry here if necessary.
            if (retryCount > 0) {
                // Gives the attempt number within this chain. For example, with request.retryCount
                // 2 and retryCount 2, it logs retry 1; on the next call, retryCount is 1, so it
                // logs retry 2.
                SSCoreLogger.DEFAULT.debug("Retries HTTP request: " + (request.retryCount - retryCount + 1) + "count(s)");
                // The nested call runs inside this try, so this attempt's connection is
                // disconnected only after the retry returns.
                return execute(request, retryCount - 1);
            }

            SSCoreLogger.DEFAULT.error("HTTP request finished with error.", e);
            return Result.failure(Error.requestFailed(e));
        } finally {
            // Response has already buffered the body, so the connection can be released.
            connection.disconnect();
        }
    }

    @Override
    public void request(final SSCoreHttpRequest request, OnRequestCompleteListener listener) {
        // Each call gets its own executor. shutdown after submit lets the queued task finish, and
        // then the thread exits.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            SSCoreLogger.DEFAULT.debug("HTTP request is starting...");
            final Result result = execute(request, request.retryCount);
            // With a null listener, the request still runs and the result is discarded.
            if (listener != null) {
                listener.onRequestCompleted(result);
            }
        });
        executor.shutdown();
    }
}
