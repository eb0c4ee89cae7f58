/*
 * Checks that the HyperID provider reports success only for an HTTP 200 answer. It uses a fake
 * HTTP client that calls back at once with a fixed status and records the requested URL.
 * requestWith builds a provider on that client and captures its one result.
 */
package jp.obnotia.sscore.hyperid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.type.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyperIDProviderTest {

    /** Answers every request at once with the given status and remembers the URL asked for. */
    static final class FakeClient extends SSCoreHttpClient {
        final int status;
        String url;

        FakeClient(int status) {
            this.status = status;
        }

        @Override
        public void request(SSCoreHttpRequest request, OnRequestCompleteListener listener) {
            url = request.url.toString();
            listener.onRequestCompleted(Result.success(new Response(status, Collections.emptyMap(), "")));
        }
    }

    static Result requestWith(FakeClient client) {
        final AtomicReference<Result> result = new AtomicReference<>();
        // The test relies on the fake answering before request returns, so result.get() on the
        // next line already holds the provider's answer.
        SSCoreHyperIDProvider.newProvider(client).request(result::set);
        return result.get();
    }

    @Test
    public void succeedsOnlyOn200() throws Exception {
        final FakeClient ok = new FakeClient(200);
        final Result success = requestWith(ok);
        assertTrue(success.isSuccess());
        // The requested URL must carry the returned id as the snowflake parameter, so the success
        // data is checked against what the client saw.
        assertEquals("https://idsync.example/sync?snowflake=" + success.data.unwrap(), ok.url);

        // 204 is still a 2xx status but must fail with SSCoreHyperIDException, which shows the
        // check is for exactly 200.
        final Result failure = requestWith(new FakeClient(204));
        assertFalse(failure.isSuccess());
        assertTrue(failure.error.unwrap() instanceof SSCoreHyperIDException);
    }
}
