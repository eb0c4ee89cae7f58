/*
 * Drives MainActivity under Robolectric's paused main looper to check two timed behaviours, with
 * each one set up through default shared preferences written before the activity starts. The first
 * is that read marks written to HistoryDB reach the list only when the redraw fires at
 * listAdRefreshInterval. The second is that the review dialog appears once numOfStart exceeds
 * timeToReview. The counters the activity keeps are read back from the same preferences.
 */
package net.cynerel.base

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock

import androidx.preference.PreferenceManager

import java.time.Duration

import net.cynerel.base.history.HistoryDB

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The periodic list redraw (startRepeatingTask) and the review prompt counted by setting(). */
@RunWith(RobolectricTestRunner::class)
class RedrawAndReviewTest {
    private val pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun listsAreRedrawnWithReadMarksEveryListAdRefreshInterval() {
        // commit() rather than apply(), so the value is written before MainActivity reads it at
        // start.
        pref.edit().putInt("listAdRefreshInterval", 60000).commit()
        val looper = shadowOf(Looper.getMainLooper())
        val started = SystemClock.uptimeMillis()
        val activity = AppTest.startMainActivity()
        val item = activity.mSiteList!!.getSite(0).getListItem(0)
        // Read elsewhere (another screen): only the periodic redraw brings the mark into the list.
        val history = HistoryDB(activity)
        history.insert(item.title.toString(), item.articleUrl, "", "", "")
        // The idle time is counted from the recorded start, not from now, so the time
        // startMainActivity already spent is taken off. If startup took 3000 ms, this idles 56000
        // ms and lands one second before the 60 s redraw.
        looper.idleFor(Duration.ofMillis(started + 59000 - SystemClock.uptimeMillis()))
        assertFalse(item.isRead)
        // Two more seconds cross the 60 s mark, so the redraw runs and picks up the history row.
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(item.isRead)
        history.delete(item.articleUrl)
        history.close()
        // The following redraw, 60 s after the first, clears the mark now that the history row is
        // gone.
        looper.idleFor(Duration.ofSeconds(60))
        assertFalse(item.isRead)
    }

    @Test
    fun reviewDialogOnceTheStartsExceedTimeToReview() {
        AppTest.startServer()
        pref.edit().putBoolean("termAgreed", true).putInt("timeToReview", 10).putInt("numOfStart", 10).commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Starting from 10, this start raises the count to 11 without a prompt, because 10 did not
        // yet exceed timeToReview 10.
        assertEquals(11, pref.getInt("numOfStart", 0))

        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        val review = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("レビューにご協力お願いします", shadowOf(review).title)
        assertTrue(pref.getBoolean("reviewed", false))
        // The count stays 11 on this second, immediate start, yet the prompt shows because the
        // stored 11 already exceeds 10.
        assertEquals(11, pref.getInt("numOfStart", 0))
        review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // Back in the foreground more than 4 hours after the last count: counted again, no second prompt.
        pref.edit().putLong("lastMillis", System.currentTimeMillis() - 5 * 60 * 60 * 1000L).commit()
        next.pause().stop().restart().start().resume()
        assertEquals(12, pref.getInt("numOfStart", 0))
        // The latest dialog is still the same object, so with reviewed set the counted start
        // raised no new prompt.
        assertSame(review, ShadowAlertDialog.getLatestAlertDialog())
    }
}
