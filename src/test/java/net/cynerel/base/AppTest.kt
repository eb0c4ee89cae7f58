package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.HeaderViewListAdapter
import android.widget.ListView

import androidx.preference.PreferenceManager

import contentserver.ContentServer

import java.net.BindException
import java.nio.file.Files
import java.nio.file.Paths

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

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

    /** Starts MainActivity as on a first start, agrees to the terms and waits for the first tab's rows. */
    fun startMainActivity(): MainActivity {
        startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the terms agreed") {
            PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("termAgreed", false)
        }
        waitUntil("the first tab's rows") { (firstList(activity).adapter?.count ?: 0) > 3 }
        return activity
    }

    /** Backs out of a screen that main started for a result and starts the main screen that main restarts as. */
    fun backToMain(main: MainActivity, request: Intent, screen: Activity): MainActivity {
        screen.onBackPressed()
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        check(main.isFinishing) { "the main screen did not restart" }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Presses OK on the latest alert dialog and runs what it posts. */
    fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun firstList(activity: MainActivity): ListView = activity.mViewPager!!.getChildAt(0) as ListView

    /** The titles of a list's rows, headers and footers left out. */
    fun titles(list: ListView): List<String> {
        val rows = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until rows.count).map { (rows.getItem(it) as ListItem).title.toString() }
    }

    /** A report the content server stored: reports/<millis>-<n>-<type>.txt holding the body. */
    fun reportStored(type: String, containing: String): Boolean {
        val dir = workDir.resolve("reports")
        if (!Files.isDirectory(dir)) return false
        Files.list(dir).use { files ->
            return files.anyMatch { it.fileName.toString().endsWith("-$type.txt") && Files.readString(it).contains(containing) }
        }
    }
}
