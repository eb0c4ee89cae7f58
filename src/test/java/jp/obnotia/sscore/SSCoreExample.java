package jp.obnotia.sscore;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.obnotia.sscore.http.SSCoreHttp;
import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.hyperid.SSCoreHyperIDProvider;
import jp.obnotia.sscore.type.Result;

import contentserver.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Example program: the library used as a caller would, against the content-server stand-in
 * (stubs/server/contentserver/ContentServer.java, started in-process). It prints each Result and asserts nothing.
 * It runs under Robolectric because SSCoreLogger writes through android.util.Log. The JVM needs
 * -Djdk.net.hosts.file=stubs/hosts and the server's trust store for the HyperID https call.
 * Conscrypt is off: installed as first provider it breaks the JDK TLS of the in-process server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SSCoreExample {

    @Test
    public void run() throws Exception {
        final ContentServer server = ContentServer.start(Paths.get("target/content-server"));
        try {
            // GET and POST through one client.
            final SSCoreHttpClient client = SSCoreHttp.newClient();
            final SSCoreHttpRequest setting = new SSCoreHttpRequest.Builder(
                    "http://service-one.example/2ch/setting/setting.json").build();
            print("GET setting.json", client.request(setting));

            final Map<String, String> form = new LinkedHashMap<>();
            form.put("type", "kaizen");
            form.put("body", "Sent by SSCoreExample.");
            final SSCoreHttpRequest report = new SSCoreHttpRequest.Builder(
                    "http://service-one.example/2ch/report/report.php")
                    .withMethod(SSCoreHttpRequest.Method.POST)
                    .withParameters(new SSCoreHttpRequest.Parameters(form))
                    .build();
            print("POST report.php", client.request(report));

            // Two identical requests while the first is in flight: one server call, one Result.
            final SSCoreHttpClient aggregation = SSCoreHttp.newAggregationRequest();
            final Future first = aggregation.request(setting);
            final Future second = aggregation.request(setting);
            print("aggregated GET #1", first);
            print("aggregated GET #2", second);
            System.out.println("aggregated GETs share one Result: " + (first.get() == second.get()));

            // HyperID over https://idsync.example/sync?snowflake=...
            final CompletableFuture<Result> hyperID = new CompletableFuture<>();
            SSCoreHyperIDProvider.newProvider(SSCoreHttp.newClient()).request(hyperID::complete);
            print("HyperID", hyperID);
        } finally {
            server.stop();
        }
    }

    static void print(String label, Future future) throws Exception {
        final Result result = (Result) future.get(30, TimeUnit.SECONDS);
        final Object data = result.data.maybe();
        final String text;
        if (!result.isSuccess()) {
            text = "failure " + result.error.maybe();
        } else if (data instanceof SSCoreHttpClient.Response) {
            final SSCoreHttpClient.Response response = (SSCoreHttpClient.Response) data;
            final String body = response.readString().orElse("");
            text = "success " + response.statusCode + " " + (body.length() > 80 ? body.substring(0, 80) + "..." : body);
        } else {
            text = "success " + data;
        }
        System.out.println(label + ": " + text);
    }
}
