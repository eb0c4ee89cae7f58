/*
 * Checks the crash path from end to end. A thread dies with a unique message, and the handler
 * installed before MainActivity must receive it while bug_report.txt holds it. On the next start,
 * the positive answer must store the report on the content server and remove the file; the
 * negative answer only removes it.
 */
package net.cynerel.base

import android.content.DialogInterface
import android.os.Looper

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * MainActivity installs net.debug.MyUncaughtExceptionHandler; a crash is saved in filesDir and handed
 * on, and the next start offers to send it to the content server or to discard it.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * Captured at construction so restoreHandler can put back the JVM-wide handler that this test
     * replaces.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(original)

    private fun crash(message: String) {
        val thread = Thread { throw IllegalStateException(message) }
        thread.start()
        // join makes the crash handling finish before the assertions that follow.
        thread.join()
    }

    private fun nextStartAnswers(button: Int) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("不具合レポート", shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun crashIsSavedHandedOnAndSentOrDiscardedOnTheNextStart() {
        val handedOn = mutableListOf<Throwable>()
        // Installed before MainActivity starts, so the handler MainActivity installs has this one
        // to hand the throwable on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        val activity = AppTest.startMainActivity()
        val file = File(activity.filesDir, "bug_report.txt")

        // nanoTime keeps the message unique, so reportStored cannot match a report left in the
        // shared work directory by an earlier run.
        val sent = "CrashReportTest sent " + System.nanoTime()
        crash(sent)
        assertEquals(sent, handedOn.single().message)
        assertTrue(file.readText().contains(sent))
        nextStartAnswers(DialogInterface.BUTTON_POSITIVE)
        AppTest.waitUntil("the bug report on the content server") { AppTest.reportStored("bug", sent) }
        assertFalse(file.exists())

        crash("CrashReportTest discarded")
        assertTrue(file.exists())
        nextStartAnswers(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(file.exists())
    }
}
