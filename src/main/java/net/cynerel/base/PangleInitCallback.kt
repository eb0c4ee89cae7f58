/*
 * Receives the result of Pangle SDK initialization and only logs success, or the failure code and
 * message.
 */
package net.cynerel.base

import android.util.Log
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

class PangleInitCallback : PAGSdk.PAGInitCallback {
    override fun success() {
        Log.i("Pangle_Ad", "Pangle SDK init success")
    }
    override fun fail(code: Int, msg: String) {
        Log.e("Pangle_Ad", "Pangle SDK init fail: $code, $msg")
    }
}
