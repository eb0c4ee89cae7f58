package jp.obnotia.sscore.hyperid;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.type.Result;

/**
 * Requests a HyperID. On success the Result holds the ID as a String, on failure an
 * {@link SSCoreHyperIDException}.
 */
public abstract class SSCoreHyperIDProvider {

    public interface Completable {
        void onCompete(@NonNull Result result);
    }

    public abstract void request(@NonNull Completable completable);

    /**
     * Factory. The provider sends its request through the given client.
     */
    @NonNull
    public static SSCoreHyperIDProvider newProvider(final @NonNull SSCoreHttpClient client) {
        return new HyperIDProvider(client);
    }
}
