// Stand-in for the Pangle SDK's PAGSdk: there is no ad network here, so initialisation has nothing
// to do and always succeeds.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {
    private PAGSdk() {}

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** Succeeds: success() is called later on the main looper, never inside this call. */
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.success();
            }
        });
    }
}
