/*
 * Drives MainActivity's navigation drawer and toolbar items through performIdentifierAction and
 * checks either the pager's page or what the items start, read back through Robolectric's shadow
 * activity. Started intents are taken from the shadow in order, so each check reads the next one
 * right after the item that started it. The review flow ends in a text report that
 * AppTest.reportStored finds on the content server.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText


import net.cynerel.base.search.SearchActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The drawer and toolbar menus of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * The store page that sharing, the Play item and the review button are all expected to point
     * at.
     */
    private val store = "https://play.google.com/store/apps/details?id=net.cynerel.base"

    @Test
    fun menuItemsMovePagesOpenScreensAndSendFeedback() {
        val activity = AppTest.startMainActivity()
        val shadow = shadowOf(activity)
        val menu = activity.mNavigationView!!.menu
        val pager = activity.mViewPager!!
        // At least three pages are needed so that the pager can be set to page 2, and so that a
        // random move away from page 0 has somewhere to go.
        assertTrue(activity.mSiteList!!.count >= 3)

        pager.currentItem = 2
        menu.performIdentifierAction(R.id.menu_item_top, 0)
        assertEquals(0, pager.currentItem)

        menu.performIdentifierAction(R.id.menu_item_move_random, 0)
        // Run right after the top item, so a random move must never land on the current page.
        assertNotEquals(0, pager.currentItem)

        // Move: SiteListActivity is started for a result, and its indexPosition moves the pager.
        pager.currentItem = 1
        menu.performIdentifierAction(R.id.menu_item_move, 0)
        val siteSelect = shadow.nextStartedActivityForResult.intent
        assertEquals(SiteListActivity::class.java.name, siteSelect.component!!.className)
        assertEquals(1, siteSelect.getIntExtra("position", -1))
        // The result reaches onActivityResult for the request that was started, and the returned
        // indexPosition becomes the pager's page.
        shadow.receiveResult(siteSelect, Activity.RESULT_OK, Intent(siteSelect).putExtra("indexPosition", 2))
        assertEquals(2, pager.currentItem)

        menu.performIdentifierAction(R.id.menu_item_share, 0)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT; the shared text begins with
        // the store link.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(store))

        menu.performIdentifierAction(R.id.menu_item_toplay, 0)
        val toStore = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, toStore.action)
        assertEquals(store, toStore.dataString)

        activity.mToolbar!!.menu.performIdentifierAction(R.id.menu_item_search, 0)
        assertEquals(SearchActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // Review dialog: "review" opens the store, "write a request" sends the text to the content server.
        menu.performIdentifierAction(R.id.menu_item_review, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work that the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(store, shadow.nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.menu_item_review, 0)
        // The neutral button opens a second dialog, which then becomes the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val kaizen = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // nanoTime makes the text unique, so a report left by an earlier run cannot satisfy the
        // wait.
        val text = "MainMenuTest feedback " + System.nanoTime()
        kaizen.findViewById<EditText>(R.id.kaizen_editText).setText(text)
        kaizen.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil("the feedback report") { AppTest.reportStored("kaizen", text) }
    }
}

