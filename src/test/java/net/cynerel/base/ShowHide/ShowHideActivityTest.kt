/*
 * Exercises ShowHideActivity as MainActivity launches it from the navigation menu. The test
 * searches for a site, hides it with its row's switch, then restores all rows. Each step is
 * checked against the show column of SitesDB and against the tab titles of MainActivity's pager.
 * The helpers wrap the steps that need the main looper advanced, so that dialogs and writes settle
 * before the next assertion.
 */
package net.cynerel.base.ShowHide

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import net.cynerel.base.AppTest
import net.cynerel.base.MainActivity
import net.cynerel.base.R
import net.cynerel.base.SitesDB

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShowHideActivityTest {
    private val anime = "アニメ感想ログ"

    /**
     * Advances the paused main looper by 200 ms, so posted work such as dialog dismissal and list
     * updates runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Reads titles from the pager adapter, which holds what MainActivity last loaded, so a SitesDB
     * change shows here only after a return to main or a reload.
     */
    private fun tabs(main: MainActivity): List<String> {
        val pager = main.mViewPager!!.adapter!!
        return (0 until pager.count).map { pager.getPageTitle(it).toString() }
    }

    /**
     * Rows with show = "0" are the hidden ones. The sequence ends when the cursor runs out, and
     * use closes the cursor as the return leaves the block.
     */
    private fun hiddenTitles(main: MainActivity): List<String> {
        val db = SitesDB(main)
        db.query(null, "show = ?", arrayOf("0"), null, null).use { c ->
            return generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex("title")) else null }.toList()
        }
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A down and an up at the centre with the same timestamp form a tap through the switch's own
     * touch handling, rather than a direct setChecked.
     */
    private fun tap(view: SwitchCompat) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.width / 2f, view.height / 2f, 0))
        idle()
    }

    /**
     * After the drawer's reload item runs, the tabs reflect SitesDB again, which the last
     * assertion of the test relies on.
     */
    private fun reload(main: MainActivity) {
        main.mNavigationView!!.menu.performIdentifierAction(R.id.menu_item_reload, 0)
        idle()
    }

    /** Search finds a site, its switch hides it in SitesDB and its tab after reload; show all brings it back. */
    @Test
    fun switchHidesASiteAndShowAllBringsItBack() {
        val main = AppTest.startMainActivity()
        // The tabs fill in after start, so this waits until the anime site is among them.
        AppTest.waitUntil("the CSV's sites as tabs") { anime in tabs(main) }
        // The user's order puts the anime site first.
        SitesDB(main).apply { update(ContentValues().apply { put("users_order", -1) }, "title = ?", arrayOf(anime)); close() }
        main.mNavigationView!!.menu.performIdentifierAction(R.id.menu_item_site_list_display_setting, 0)
        // The menu item starts ShowHideActivity for a result. The same intent builds both screens
        // later and identifies the result sent back.
        val request: Intent = shadowOf(main).nextStartedActivityForResult.intent

        val screen = Robolectric.buildActivity(ShowHideActivity::class.java, request).setup().get()
        val toolbar = screen.findViewById<Toolbar>(R.id.show_hide_toolbar)!!
        val list = screen.findViewById<ShowHideView>(R.id.show_hide_list)!!
        toolbar.menu.performIdentifierAction(R.id.menu_search, 0)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("あにめ")
        // The hiragana query あにめ still finds the katakana title. The matches come in a second
        // dialog, which then becomes the latest one.
        confirm()
        val found = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf(anime), found.items.map { it.toString() })
        found.clickOnItem(0)
        idle()
        // The pick scrolls the site's row into view; its switch hides the site.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.show_hide_item_title)!!.text.toString() == anime }
        tap(row.findViewById(R.id.show_switch)!!)
        assertEquals(listOf(anime), hiddenTitles(main).filter { it == anime })
        // A touch that does not toggle, then that row rebound to the hidden site, writes nothing.
        val other = (0 until list.childCount).map { list.getChildAt(it) }.first {
            // A visible row (switch checked) other than the anime row is chosen, so a stray write
            // would wrongly hide a site that should stay shown.
            it.findViewById<TextView>(R.id.show_hide_item_title)!!.text.toString() != anime && it.findViewById<SwitchCompat>(R.id.show_switch)!!.isChecked
        }
        val switch = other.findViewById<SwitchCompat>(R.id.show_switch)!!
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, switch.width / 2f, switch.height / 2f, 0))
        val otherTitle = other.findViewById<TextView>(R.id.show_hide_item_title)!!.text.toString()
        // getView reuses other as the convert view for the anime site's position, so the recycled
        // switch takes the hidden site's unchecked state. The next check confirms this did not
        // hide otherTitle.
        list.adapter.getView((0 until list.count).first { (list.getItemAtPosition(it) as? ShowHideItem)?.mTitle == anime }, other, list)
        assertFalse(otherTitle in hiddenTitles(main))
        val back = AppTest.backToMain(main, request, screen)
        assertFalse(anime in tabs(back))

        // Show all sets every row visible again, in the user's order.
        val again = Robolectric.buildActivity(ShowHideActivity::class.java, request).setup().get()
        again.findViewById<Toolbar>(R.id.show_hide_toolbar)!!.menu.performIdentifierAction(R.id.menu_item_show_all, 0)
        confirm()
        assertEquals(emptyList<String>(), hiddenTitles(main))
        // The users_order of -1 set earlier puts the anime site first, so row 0 after show all
        // checks the order as well as visibility.
        assertEquals(anime, (again.findViewById<ShowHideView>(R.id.show_hide_list)!!.getItemAtPosition(0) as ShowHideItem).mTitle)
        reload(back)
        assertTrue(anime in tabs(back))
    }
}
