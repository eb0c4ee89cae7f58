package net.cynerel.base

import android.os.Looper

import contentserver.ContentServer

import java.net.BindException
import java.nio.file.Paths

import org.robolectric.Shadows.shadowOf

/**
 * Test helpers: the content-server stand-in on this machine (stubs/hosts points the app's hosts at
 * it) and a wait that runs the main looper while the app's background work goes on.
 */
object AppTest {
    val workDir = Paths.get("target/content-server")

    fun startServer() {
        try {
            ContentServer.start(workDir)
        } catch (e: BindException) {
            // Already serving from an earlier test class of this JVM.
        }
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
