/*
 * Checks that SiteListActivity, opened from MainActivity's move item, returns the chosen site's
 * position in indexPosition, whether the site is picked by a row tap or through a search. It also
 * checks that MainActivity moves its pager to that position when it receives the result.
 */
package net.cynerel.base

import android.app.Activity
import android.widget.ListView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SiteListActivityTest {
    /** A row tap and a hiragana name search each return indexPosition; the main pager moves there. */
    @Test
    fun pickedSiteMovesTheMainPagerToItsTab() {
        val main = AppTest.startMainActivity()
        // Waits for more than three sites, so there are enough rows for the row tap and the search
        // below.
        AppTest.waitUntil("the CSV's sites as tabs") { main.mSiteList!!.count > 3 }
        main.mNavigationView!!.menu.performIdentifierAction(R.id.menu_item_move, 0)
        val request = shadowOf(main).nextStartedActivityForResult.intent

        // A row tap returns its position.
        val byRow = Robolectric.buildActivity(SiteListActivity::class.java, request).setup().get()
        val list = byRow.findViewById<ListView>(R.id.site_list_list)!!
        // The rows fill in after setup, so this waits until the adapter holds as many rows as the
        // main site list, keeping positions equal on both sides.
        AppTest.waitUntil("the site rows") { list.adapter?.count == main.mSiteList!!.count }
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        assertTrue(byRow.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(byRow).resultCode)
        // The tapped position 1 comes back unchanged as the index into the main site list.
        assertEquals(1, shadowOf(byRow).resultIntent.getIntExtra("indexPosition", -1))

        // A hiragana query finds the katakana title; picking it returns that site's position.
        val bySearch = Robolectric.buildActivity(SiteListActivity::class.java, request).setup().get()
        val toolbar = bySearch.findViewById<Toolbar>(R.id.site_list_tool_bar)!!
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("すぽーつ", true)
        val found = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("スポーツ実況まとめ"), found.items.map { it.toString() })
        found.clickOnItem(0)
        assertTrue(bySearch.isFinishing)
        val result = shadowOf(bySearch).resultIntent
        val index = result.getIntExtra("indexPosition", -1)
        // The index is checked through the main list's title rather than a fixed number, so the
        // test holds whatever position the sports site gets.
        assertEquals("スポーツ実況まとめ", main.mSiteList!!.getTitle(index))

        // Passing the result back with the same request intent runs MainActivity's result
        // handling, as a real return would.
        shadowOf(main).receiveResult(request, shadowOf(bySearch).resultCode, result)
        assertEquals(index, main.mViewPager!!.currentItem)
    }
}
