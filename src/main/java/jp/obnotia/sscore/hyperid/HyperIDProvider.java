/*
 * Creates a random UUID, sends it in the query of a sync request with a 3-second connect timeout,
 * and completes with that same UUID when the server answers exactly 200. Each other outcome
 * completes with a failure Result that carries an SSCoreHyperIDException: URL or request build
 * errors, client errors, non-200 statuses and a Result with no data. The completion callback runs
 * on whatever thread the client uses to call its listener.
 */
package jp.obnotia.sscore.hyperid;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.UUID;

import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

final class HyperIDProvider extends SSCoreHyperIDProvider {

    public final @NonNull SSCoreHttpClient client;
    public final @NonNull String           url;

    public HyperIDProvider(final @NonNull SSCoreHttpClient client) {
        this.client = client;
        // The %s placeholder is filled with the generated UUID in request.
        this.url = "https://idsync.example/sync?snowflake=%s";
    }

    @Override
    public void request(final @NonNull Completable completable) {
        final Optional<Completable> op = Optional.of(completable);

        final SSCoreHttpRequest request;
        // The ID is created locally, so the success value is this UUID and not anything read from
        // the response body.
        final String hyperID = UUID.randomUUID().toString();
        try {
            final String requestUrl = String.format(this.url, hyperID);
            final SSCoreHttpRequest.Builder builder = new SSCoreHttpRequest.Builder(requestUrl);
            request = builder
                    .withConnectTimeout(SSCoreHttpRequest.Timeout.inSeconds(3))
                    .build();
        } catch (MalformedURLException | SSCoreHttpRequest.InvalidRequestParameterException e) {
            final SSCoreHyperIDException ex = new SSCoreHyperIDException(e.toString());
            SSCoreLogger.DEFAULT.error("Failed to create request for HyperID.", ex);
            op.ifPresent(given -> given.onCompete(Result.failure(ex)));
            return;
        }

        SSCoreLogger.DEFAULT.debug("Start requesting HyperID.");
        this.client.request(request, result -> {
            // An error takes precedence; the response data is examined only when the Result
            // carries no error.
            result.error.ifPresentOrElse(given -> {
                final SSCoreHyperIDException ex = new SSCoreHyperIDException(given.toString());
                SSCoreLogger.DEFAULT.error("Failed to request HyperID.", ex);
                op.ifPresent(value -> value.onCompete(Result.failure(ex)));
            }, () -> {
                result.data.ifPresentOrElse(data -> {
                    // The Result data is untyped, so it is cast to the Response that the client is
                    // expected to supply.
                    final SSCoreHttpClient.Response response = (SSCoreHttpClient.Response) data;
                    final Optional.Consumer<Completable> c;
                    // Only exactly 200 counts as success. A 204 or a 302, which HttpClient reports
                    // as success, still ends here as a failure.
                    if (response.statusCode == HttpURLConnection.HTTP_OK) {
                        // HyperIDのリクエストに成功した時
                        SSCoreLogger.DEFAULT.debug("Succeed to request HyperID.");
                        // The full ID is written only to the DEVELOPMENT logger; the DEFAULT
                        // logger gets just the success message.
                        SSCoreLogger.DEVELOPMENT.debug("HyperID: " + hyperID);
                        c = value -> value.onCompete(Result.success(hyperID));
                    } else {
                        final SSCoreHyperIDException ex = new SSCoreHyperIDException("statusCode is " + response.statusCode);
                        SSCoreLogger.DEFAULT.debug("Not support HyperID. " + ex);
                        c = value -> value.onCompete(Result.failure(ex));
                    }
                    op.ifPresent(c);
                }, () -> {
                    final SSCoreHyperIDException ex = new SSCoreHyperIDException("HyperID response is empty!");
                    SSCoreLogger.DEFAULT.error("Failed to request HyperID.", ex);
                    op.ifPresent(value -> value.onCompete(Result.failure(ex)));
                });
            });
        });
    }
}
