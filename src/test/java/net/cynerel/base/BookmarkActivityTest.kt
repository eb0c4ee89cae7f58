package net.cynerel.base

import android.app.Activity
import android.os.Looper
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import net.cynerel.base.history.HistoryDB

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BookmarkActivityTest {
    private fun url(i: Int) = "http://vip-sokuho.example/archives/$i.html"

    /** Pages of 100 with a footer for more, open, long-press delete, search and back, delete all. */
    @Test
    fun listsOpensSearchesAndDeletesBookmarks() {
        val db = BookmarkDB(RuntimeEnvironment.getApplication())
        for (i in 1..150) db.insert("記事$i", url(i), "2025-06-14T10:00:00", "VIP速報まとめ", "http://vip-sokuho.example/")
        db.close()
        val activity = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.bookmark_list)!!
        assertEquals(100, AppTest.titles(list).size)
        assertEquals("記事150", AppTest.titles(list)[0])

        // The footer loads the remaining 50 and goes away.
        list.performItemClick(activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        assertEquals(150, AppTest.titles(list).size)
        assertEquals(0, list.footerViewsCount)

        // Opening a row starts the viewer with its extras, records history and marks the row read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val row = list.getChildAt(1 - list.firstVisiblePosition)
        list.performItemClick(row, 1, list.getItemIdAtPosition(1))
        val opened = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertEquals(url(150), opened.getStringExtra("articleUrl"))
        assertEquals("記事150", opened.getStringExtra("title"))
        assertTrue(HistoryDB(activity).isRead(url(150)))
        assertEquals("既読", row.findViewWithTag<TextView>("read").text.toString())

        // Long press and Yes delete it.
        list.onItemLongClickListener.onItemLongClick(list, row, 1, list.getItemIdAtPosition(1))
        AppTest.confirm()
        assertFalse(BookmarkDB(activity).isInBookmark(url(150)))
        assertEquals("記事149", AppTest.titles(list)[0])

        // Search by title (unread hits stay unread), then back to the whole list's first page and its footer.
        val toolbar = activity.findViewById<Toolbar>(R.id.bookmark_tool_bar)!!
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("記事14", true)
        assertEquals((149 downTo 140).map { "記事$it" } + "記事14", AppTest.titles(list))
        assertFalse((list.getItemAtPosition(1) as ListItem).isRead)
        // A search with a full page of hits brings the footer back.
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("記事", true)
        assertEquals(1, list.footerViewsCount)
        activity.onBackPressed()
        assertEquals((149 downTo 50).map { "記事$it" }, AppTest.titles(list))
        assertEquals(1, list.footerViewsCount)

        // After a delete on the first page, the next page starts right after the rows on screen.
        list.onItemLongClickListener.onItemLongClick(list, row, 1, list.getItemIdAtPosition(1))
        AppTest.confirm()
        list.performItemClick(activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        assertEquals((148 downTo 1).map { "記事$it" }, AppTest.titles(list))

        // Delete all empties the table and the list; back reports the change.
        toolbar.menu.performIdentifierAction(R.id.menu_item3, 0)
        AppTest.confirm()
        assertEquals(0, AppTest.titles(list).size)
        assertEquals(0, BookmarkDB(activity).query(null, null, null, null, null).count)
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
