/*
 * Checks reordering of sites. The test waits until the main screen has more than three tabs,
 * chooses the order setting from the navigation menu, and builds DragListActivity from the intent
 * main started for a result. It then long-presses the third tab's row and drags it onto the first
 * row with synthetic touch events. The saved order is read from SitesDB, and the restarted main
 * screen must show that site as its first tab.
 */
package net.cynerel.base.sort

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ListView

import java.time.Duration

import net.cynerel.base.AppTest
import net.cynerel.base.R
import net.cynerel.base.SitesDB

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DragListActivityTest {
    /** The order screen from the main menu; a long press and a move put the third tab's site first. */
    @Test
    fun draggingTheThirdTabToTheTopSavesTheOrder() {
        val main = AppTest.startMainActivity()
        AppTest.waitUntil("the site CSV's tabs") { main.mSiteList!!.count > 3 }
        val third = main.mSiteList!!.getTitle(2)
        main.onNavigationItemSelected(main.mNavigationView!!.menu.findItem(R.id.menu_item_site_list_order_setting))
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val activity = Robolectric.buildActivity(DragListActivity::class.java, request).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list: ListView = activity.findViewById(R.id.drag_list_list)
        // Hidden sites are rows too, so the third tab's row is found by its title.
        val from = (0 until list.count).first { (list.getItemAtPosition(it) as DragListItem).realTitle == third }
        val downTime = SystemClock.uptimeMillis()
        touch(list, downTime, MotionEvent.ACTION_DOWN, list.getChildAt(from))
        // Advancing the looper by the long-press timeout plus the tap timeout plus 100 ms lets the
        // long press fire before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100L))
        // Every event reuses downTime, so the list sees a single gesture; the move and the up both
        // land at the centre of the first visible row.
        touch(list, downTime, MotionEvent.ACTION_MOVE, list.getChildAt(0))
        touch(list, downTime, MotionEvent.ACTION_UP, list.getChildAt(0))

        val db = SitesDB(activity)
        // Rows are sorted by users_order and then by point descending, so the first row must be
        // the dragged site.
        val c = db.query(null, null, null, "users_order, point desc", null)
        c.moveToFirst()
        assertEquals(third, c.getString(c.getColumnIndex("title")))
        c.close()
        db.close()
        // Back on the main screen, its first tab is that site.
        assertEquals(third, AppTest.backToMain(main, request, activity).mSiteList!!.getTitle(0))
    }

    private fun touch(list: ListView, downTime: Long, action: Int, row: View) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
            row.width / 2f, row.top + row.height / 2f, 0)
        list.dispatchTouchEvent(event)
        // recycle hands the obtained event back to MotionEvent's pool once it has been dispatched.
        event.recycle()
    }
}
