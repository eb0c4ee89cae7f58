package net.cynerel.base.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import net.cynerel.base.AppTest
import net.cynerel.base.BookmarkDB
import net.cynerel.base.R
import net.cynerel.base.SitesDB

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    companion object {
        /** The titles holding 野球 in stubs/server/data/articles.tsv, newest first (all on the sports site). */
        val BASEBALL = listOf("【野球】９回裏逆転サヨナラ満塁ホームラン！", "【野球】新人投手、初登板で初勝利",
            "野球の応援歌、どの球団が一番好き？", "【野球】首位攻防戦、今夜の予告先発")

        /** The sports site as a visible row of SitesDB, so its articles pass the site check. */
        fun seedSportsSite(context: Context) {
            val db = SitesDB(context)
            db.insert("スポーツ実況まとめ", "http://sports-jikkyo.example/", "http://feeds.example/rss/sports.xml", "650", "")
            db.close()
        }

        /** Starts SearchActivity the way SearchView does, with ACTION_SEARCH, and waits for its results. */
        fun search(query: String): SearchActivity {
            AppTest.startServer()
            val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
            val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
            val list = activity.findViewById<ListView>(R.id.search_list)!!
            AppTest.waitUntil("the search results") { AppTest.titles(list).isNotEmpty() }
            return activity
        }
    }

    private fun savedQueries(context: Context): List<String> {
        val uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions")
        context.contentResolver.query(uri, arrayOf("query"), null, null, null)!!.use { c ->
            return generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    /** Results of the news-search server, more, long-press bookmark, search history saved and cleared. */
    @Test
    fun searchesReadsMoreBookmarksAndKeepsTheQueryHistory() {
        val app = RuntimeEnvironment.getApplication()
        seedSportsSite(app)
        val activity = search("野球")
        val list = activity.findViewById<ListView>(R.id.search_list)!!
        assertEquals(BASEBALL, AppTest.titles(list))
        AppTest.waitUntil("the query saved as a suggestion") { savedQueries(app) == listOf("野球") }

        // More asks for items older than the last one: none here, and nothing listed twice.
        list.performItemClick(activity.mFooterView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.mFooterTextView!!.visibility)
        AppTest.waitUntil("the older results") { activity.mFooterTextView!!.visibility == View.VISIBLE }
        assertEquals(BASEBALL, AppTest.titles(list))

        // A long press bookmarks the article.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val row = list.getChildAt(1 - list.firstVisiblePosition)
        list.onItemLongClickListener.onItemLongClick(list, row, 1, list.getItemIdAtPosition(1))
        assertTrue(BookmarkDB(app).isInBookmark("http://sports-jikkyo.example/archives/15.html"))
        assertEquals(View.VISIBLE, row.findViewWithTag<TextView>("bookmark").visibility)

        // The menu clears the search history.
        activity.findViewById<Toolbar>(R.id.search_tool_bar)!!.menu.performIdentifierAction(R.id.menu_item_delete_all, 0)
        AppTest.confirm()
        assertEquals(emptyList<String>(), savedQueries(app))
    }
}
