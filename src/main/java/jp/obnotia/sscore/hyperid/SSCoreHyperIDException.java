/*
 * Checked exception whose message says why a HyperID request failed.
 */
package jp.obnotia.sscore.hyperid;

import androidx.annotation.NonNull;

public final class SSCoreHyperIDException extends Exception {

    public SSCoreHyperIDException(final @NonNull String message) {
        super(message);
    }
}
