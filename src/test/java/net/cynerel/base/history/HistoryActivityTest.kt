/*
 * Drives HistoryActivity over 150 HistoryDB rows to check several behaviours: paging by 100 with a
 * footer that loads the rest, opening a row in WebViewActivity, and deleting by long press. It
 * also checks search and the return to the paged list, and delete all. After each step the rows
 * are read back through AppTest.titles. HistoryDB is queried directly wherever a delete should
 * reach the table.
 */
package net.cynerel.base.history

import android.app.Activity
import android.os.Looper
import android.widget.ListView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import net.cynerel.base.AppTest
import net.cynerel.base.R
import net.cynerel.base.WebViewActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private fun url(i: Int) = "http://game-matome.example/archives/$i.html"

    /** Pages of 100 with a footer for more, open, long-press delete, search and back, delete all. */
    @Test
    fun listsOpensSearchesAndDeletesHistory() {
        val db = HistoryDB(RuntimeEnvironment.getApplication())
        // Rows go in from 1 to 150, and the list shows the last one inserted, 履歴150, at the top.
        for (i in 1..150) db.insert("履歴$i", url(i), "2025-06-14T10:00:00", "ゲーム攻略まとめ", "http://game-matome.example/")
        db.close()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.history_list)!!
        assertEquals(100, AppTest.titles(list).size)
        assertEquals("履歴150", AppTest.titles(list)[0])

        // The footer loads the remaining 50 rows. With no rows left to fetch, the footer is then
        // removed.
        list.performItemClick(activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        assertEquals(150, AppTest.titles(list).size)
        assertEquals(0, list.footerViewsCount)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val row = list.getChildAt(1 - list.firstVisiblePosition)
        list.performItemClick(row, 1, list.getItemIdAtPosition(1))
        val opened = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertEquals(url(150), opened.getStringExtra("articleUrl"))
        assertEquals("履歴150", opened.getStringExtra("title"))

        // (Another row than the opened one, whose history write is still on its way.)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(2 - list.firstVisiblePosition), 2, list.getItemIdAtPosition(2))
        AppTest.confirm()
        // Position 1 holds 履歴150, so list positions run one ahead of titles, and position 2 is
        // 履歴149.
        assertFalse(HistoryDB(activity).isRead(url(149)))
        assertEquals(listOf("履歴150", "履歴148"), AppTest.titles(list).take(2))

        val toolbar = activity.findViewById<Toolbar>(R.id.history_tool_bar)!!
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("履歴14", true)
        // With 149 deleted, the query 履歴14 matches 148 down to 140 plus 14 itself, ten rows.
        assertEquals((148 downTo 140).map { "履歴$it" } + "履歴14", AppTest.titles(list))
        // A search with a full page of hits brings the footer back.
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("履歴", true)
        // 履歴 matches 149 rows, more than one page of 100.
        assertEquals(1, list.footerViewsCount)
        activity.onBackPressed()
        // Back restores a first page of 100 rows: 履歴150, then 148 down to 50, skipping the deleted
        // 149.
        assertEquals(listOf("履歴150") + (148 downTo 50).map { "履歴$it" }, AppTest.titles(list))
        assertEquals(1, list.footerViewsCount)

        // After a delete on the first page, the next page starts right after the rows on screen.
        list.onItemLongClickListener.onItemLongClick(list, row, 2, list.getItemIdAtPosition(2))
        AppTest.confirm()
        list.performItemClick(activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        // Deleting 148 leaves 99 rows on screen, 150 and then 147 to 50. The next page begins at
        // 49 and runs to 1 with no gap and no repeat.
        assertEquals(listOf("履歴150") + (147 downTo 1).map { "履歴$it" }, AppTest.titles(list))

        toolbar.menu.performIdentifierAction(R.id.menu_item3, 0)
        AppTest.confirm()
        assertEquals(0, AppTest.titles(list).size)
        assertEquals(0, HistoryDB(activity).query(null, null, null, null, null).count)
        activity.onBackPressed()
        // Back finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
