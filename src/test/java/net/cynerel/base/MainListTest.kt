/*
 * Exercises MainActivity's article lists under Robolectric against the app and server started by
 * AppTest. Each page's ListView is found in the ViewPager by its page position, and its
 * RssListAdapter is unwrapped from any HeaderViewListAdapter. Helpers turn a list into its
 * entries, titles and laid-out rows. loadedList polls until a page's list is present, is not a
 * given old list, has no headers and holds rows, so a test that reloads passes the previous list
 * to wait for the rebuilt one. Tests seed preferences, HistoryDB, BookmarkDB or SitesDB before
 * starting or between reloads, then check titles, row views, started intents and stored rows.
 */
package net.cynerel.base

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date

import net.cynerel.base.history.HistoryDB

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A tab's article list (feed, filters, marks, dates, empty feed), its ad rows, tapping
 * and long-pressing an article, read more, and reload. What the lists should hold comes from the
 * content server's store (stubs/server/data).
 */
@RunWith(RobolectricTestRunner::class)
class MainListTest {
    /**
     * The databases and default preferences used here are the ones the activity reads, so anything
     * written before AppTest.startMainActivity shapes the first lists.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Once a list has a header or footer its adapter is a HeaderViewListAdapter. Unwrapping gives
     * the RssListAdapter in both cases, and the cast fails the test if the adapter is anything
     * else.
     */
    private fun rss(list: ListView): RssListAdapter =
        list.adapter.let { if (it is HeaderViewListAdapter) it.wrappedAdapter else it } as RssListAdapter

    /**
     * Every adapter entry is returned, not only articles; the ad-row test finds ad slots as String
     * entries among the ListItem ones.
     */
    private fun items(list: ListView) = rss(list).let { a -> (0 until a.count).map { a.getItem(it) } }

    /**
     * Only ListItem entries are kept, so ad rows drop out. The empty-feed test shows that the
     * noItem placeholder still counts here, as a ListItem title.
     */
    private fun titles(list: ListView) = items(list).filterIsInstance<ListItem>().map { it.title.toString() }

    /** Shows the page at position and returns its list (the page a ViewPager child stands for). */
    private fun listAt(activity: MainActivity, position: Int): ListView {
        val pager = activity.mViewPager!!
        // With no smooth scroll and an idled main looper, the pager has laid out the page's child
        // before the children are searched.
        pager.setCurrentItem(position, false)
        shadowOf(Looper.getMainLooper()).idle()
        // The page position of each child is read from the non-public position field of its
        // ViewPager.LayoutParams rather than taken from its child index.
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        // first throws when no child has the position yet; loadedList catches that through
        // runCatching and polls again.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { field.getInt(it.layoutParams) == position } as ListView
    }

    /** The list of the page at position once its rows are in (a new list after a reload). */
    private fun loadedList(activity: MainActivity, position: Int, old: ListView? = null): ListView {
        var list: ListView? = null
        // Each poll looks up the page again, because a reload replaces the page's ListView.
        AppTest.waitUntil("the rows of page $position") {
            list = runCatching { listAt(activity, position) }.getOrNull()
            // The identity check against old waits for the replacement list. Zero headers and at
            // least one row are taken as the sign that the rows are in.
            list != null && list !== old && list!!.adapter is HeaderViewListAdapter &&
                (list!!.adapter as HeaderViewListAdapter).headersCount == 0 && rss(list!!).count > 0
        }
        return list!!
    }

    private fun row(list: ListView, position: Int): View {
        // setSelection scrolls the row into view and idling lays it out. getChildAt counts from
        // the first visible row, so row 10 with first visible position 8 is child 2.
        list.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    /**
     * Gives -1 when no article in the list has the url.
     */
    private fun position(list: ListView, url: String) = items(list).indexOfFirst { it is ListItem && it.articleUrl == url }

    /**
     * The offset date is turned into an instant and then formatted in the JVM's default zone with
     * the list's date pattern, so the expected text matches whatever zone the tests run in.
     */
    private fun local(iso: String) = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date.from(OffsetDateTime.parse(iso).toInstant()))

    @Test
    fun tabListShowsTheFilteredFeedWithMarksAndDates() {
        val read = "http://vip-sokuho.example/archives/1.html"
        val marked = "http://game-matome.example/archives/9.html"
        // The NG word is stored before the activity starts, so the very first list is already
        // filtered.
        prefs.edit().putString("ng_words", "猫").commit()
        // One history row makes this url count as read; the other fields are left empty because
        // only the address is matched.
        HistoryDB(app).apply { insert("t", read, "", "", ""); close() }
        BookmarkDB(app).apply { insert("t", marked, "", "", ""); close() }
        val activity = AppTest.startMainActivity()
        val list = AppTest.firstList(activity)

        // The newest 30 of the store less the PR title, the hidden site's three (深夜の雑談所) and the NG word's one.
        val titles = titles(list)
        assertEquals(25, titles.size)
        assertEquals("【アニメ】今期の覇権はどれ？感想スレ", titles.first())
        assertEquals("漫画家さん、連載終了を発表", titles.last())
        assertTrue(titles.none { it.contains("PR") || it.contains("猫") || it == "深夜に食べるラーメンが一番美味い説" })

        // A null convertView makes getView build a fresh row, which is checked without being
        // attached to the list.
        val first = rss(list).getView(0, null, list)
        assertEquals("アニメ感想ログ (1120pt)", first.findViewById<TextView>(R.id.item_blog_title).text.toString())
        // The date text is the local time followed by a relative age in parentheses. The date part
        // is escaped so the regex matches it literally.
        assertTrue(first.findViewById<TextView>(R.id.item_date).text.toString()
            .matches(Regex(Regex.escape(local("2025-06-14T23:10:00+09:00")) + " \\(\\d+年.*前\\)")))
        assertEquals("未読", first.findViewById<TextView>(R.id.item_read).text.toString())
        assertEquals(View.GONE, first.findViewById<TextView>(R.id.item_bookmark).visibility)
        val readRow = rss(list).getView(position(list, read), null, list)
        assertEquals("既読", readRow.findViewById<TextView>(R.id.item_read).text.toString())
        val markedRow = rss(list).getView(position(list, marked), null, list)
        assertEquals(View.VISIBLE, markedRow.findViewById<TextView>(R.id.item_bookmark).visibility)
        assertEquals("BM", markedRow.findViewById<TextView>(R.id.item_bookmark).text.toString())

        // Each age adds one second past whole units, so truncation still gives 5, 3 and 2 if a
        // little time passes. For example, 5 × 60000 + 1000 = 301000 ms reads as 5 minutes.
        val now = System.currentTimeMillis()
        assertTrue(rss(list).getDateDiff(Date(now - 5 * 60000 - 1000)).endsWith(" (5分前)"))
        assertTrue(rss(list).getDateDiff(Date(now - 3 * 3600000 - 1000)).endsWith(" (3時間前)"))
        assertTrue(rss(list).getDateDiff(Date(now - 2 * 86400000 - 1000)).endsWith(" (2日前)"))
        // An RSS date's own zone is applied before it is shown in local time.
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date.from(OffsetDateTime.parse("2025-06-14T14:10:00+01:37").toInstant())),
            ListItem().apply { setPubDate("Sat, 14 Jun 2025 14:10:00 +0137") }.date.toString())

        // A site's own tab (an RSS feed) drops the NG word's titles too.
        val vipTitles = titles(loadedList(activity, 2))
        assertTrue(vipTitles.isNotEmpty() && vipTitles.none { it.contains("猫") })
    }

    @Test
    fun emptyFeedShowsNoItemRowAndTapToReloadFooter() {
        val activity = AppTest.startMainActivity()
        val vip = "http://feeds.example/rss/vip.xml"
        // A feed the server lacks, on a host MyRequest retries over http (service-two) rather than https.
        val missing = "http://service-one.example/rss/missing.xml"
        // Every site row whose address is the VIP feed is pointed at the missing feed. This is
        // done before the reload so that the rebuilt page fetches nothing.
        SitesDB(activity).apply { update(android.content.ContentValues().apply { put("rss_address", missing) }, "rss_address=?", arrayOf(vip)); close() }
        // Captured before the reload so that loadedList waits for the rebuilt page instead of
        // returning this one.
        val old = listAt(activity, 2)
        activity.reload()
        val empty = loadedList(activity, 2, old)
        assertEquals(listOf(activity.getString(R.string.noItem)), titles(empty))
        // The footer is the last entry of the wrapping adapter, one past the RssListAdapter's
        // entries.
        val footer = empty.adapter.getView(empty.adapter.count - 1, null, empty) as LinearLayout
        val tap = footer.getChildAt(0) as TextView
        assertTrue(tap.text.startsWith("ここをタップすると再読み込みします。"))

        // The real address is restored before the tap, so the footer's reload fetches the VIP feed
        // again.
        SitesDB(activity).apply { update(android.content.ContentValues().apply { put("rss_address", vip) }, "rss_address=?", arrayOf(missing)); close() }
        tap.performClick()
        // The tap gives page 2 a new list, so the empty one is passed as old.
        val reloaded = loadedList(activity, 2, empty)
        assertEquals("【速報】都内で季節外れの大雪、交通機関に乱れ", titles(reloaded).first())
        assertEquals(8, titles(reloaded).size)
    }

    @Test
    fun adRowsAreNendWithoutAnA8ListAndA8FromTheStoredList() {
        val activity = AppTest.startMainActivity()
        // The settings work stores both the A8 list and the list ratio from the server; the test
        // waits for both.
        AppTest.waitUntil("the ad list and the settings") {
            prefs.getString("a8JsonList", "")!!.contains("STUB0001") && prefs.getInt("listA8Ratio", 0) == 10
        }
        // Kept so that the A8 list can be restored for the second half of the test.
        val a8 = prefs.getString("a8JsonList", "")
        // Without this the reload would fetch and store the ad list again.
        activity.mGetSettingAdCoroutine!!.cancel()
        // With the list removed, the next reload has no A8 list and fills its ad slots with nend.
        prefs.edit().remove("a8JsonList").commit()
        var old = AppTest.firstList(activity)
        activity.reload()
        var list = loadedList(activity, 0, old)
        val nend = (0 until rss(list).count).filter { rss(list).getItem(it) is String }
        assertTrue(nend.isNotEmpty())
        for (p in nend) {
            val view = rss(list).getView(p, null, list)
            assertNotNull(view)
            // A nend row has no ad_title view, which is how it is told apart from an A8 row.
            assertNull(view.findViewById<TextView>(R.id.ad_title))
        }
        // An ad row's long press is left to the ad.
        assertFalse(list.onItemLongClickListener.onItemLongClick(list, row(list, nend[0]), nend[0], list.adapter.getItemId(nend[0])))

        // The A8 list is back and the nend ratio is zero, so the first ad slot after the reload is
        // expected to be an A8 row with a title.
        prefs.edit().putString("a8JsonList", a8).putInt("listNendRatio", 0).commit()
        old = list
        activity.reload()
        list = loadedList(activity, 0, old)
        val p = (0 until rss(list).count).first { rss(list).getItem(it) is String }
        val view = rss(list).getView(p, null, list)
        val links = mapOf("はじめての株式投資ガイド" to "https://px.a8.net/svt/ejp?a8mat=STUB0001",
            "格安SIMの乗り換え比較" to "https://px.a8.net/svt/ejp?a8mat=STUB0002",
            "電子書籍で漫画を読もう" to "https://px.a8.net/svt/ejp?a8mat=STUB0003")
        // Any of the three stored ads may be shown, so the title shown picks which link to expect.
        val link = links[view.findViewById<TextView>(R.id.ad_title).text.toString()]
        assertNotNull(link)
        view.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.dataString)
    }

    @Test
    fun tapOpensTheViewerMarksReadAndAddsHistory() {
        val activity = AppTest.startMainActivity()
        val list = AppTest.firstList(activity)
        // The item is read before the click so that the started intent's extras can be compared
        // with it.
        val item = rss(list).getItem(0) as ListItem
        // The row is laid out first, so that the read label updated by the click is on a real
        // view.
        val view = row(list, 0)
        // performItemClick runs the list's OnItemClickListener with the row's view, position and
        // id.
        list.performItemClick(view, 0, list.adapter.getItemId(0))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals("http://anime-kansou.example/archives/26.html", started.getStringExtra("articleUrl"))
        assertEquals("【アニメ】今期の覇権はどれ？感想スレ", started.getStringExtra("title"))
        assertEquals("アニメ感想ログ", started.getStringExtra("siteTitle"))
        assertEquals(item.date.toString(), started.getStringExtra("articleDate"))
        assertTrue(started.hasExtra("siteUrl"))
        // The same view shows the new label without any rebind, so the click updates the row in
        // place.
        assertEquals("既読", view.findViewById<TextView>(R.id.item_read).text.toString())
        // The history row is written off the main thread, so it is polled; each poll opens and
        // closes its own HistoryDB.
        AppTest.waitUntil("the history row") {
            val db = HistoryDB(activity)
            val c = db.query(arrayOf("article_title"), "article_address=?", arrayOf(item.articleUrl), null, null)
            val found = c.moveToFirst() && c.getString(0) == "【アニメ】今期の覇権はどれ？感想スレ"
            c.close()
            db.close()
            found
        }

        // With the browser preference on, a tap sends ACTION_VIEW with the article's url instead
        // of opening WebViewActivity.
        prefs.edit().putBoolean("browser", true).commit()
        val second = rss(list).getItem(1) as ListItem
        list.performItemClick(row(list, 1), 1, list.adapter.getItemId(1))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(second.articleUrl, browser.dataString)

        // On a site's own tab (RSS items carry no site name) the tab's title is the site name.
        prefs.edit().putBoolean("browser", false).commit()
        val vip = loadedList(activity, 2)
        val vipUrl = (rss(vip).getItem(0) as ListItem).articleUrl
        vip.performItemClick(row(vip, 0), 0, vip.adapter.getItemId(0))
        assertEquals("VIP速報まとめ", shadowOf(activity).nextStartedActivity.getStringExtra("siteTitle"))
        AppTest.waitUntil("the history row's site name") {
            // use closes the cursor, and also closes the database once the check is done.
            HistoryDB(activity).run { query(arrayOf("site_title"), "article_address=?", arrayOf(vipUrl), null, null).use { it.moveToFirst() && it.getString(0) == "VIP速報まとめ" }.also { close() } }
        }
    }

    @Test
    fun longPressTogglesTheBookmark() {
        val activity = AppTest.startMainActivity()
        val list = AppTest.firstList(activity)
        val url = (rss(list).getItem(0) as ListItem).articleUrl
        val view = row(list, 0)
        val bm = view.findViewById<TextView>(R.id.item_bookmark)
        // Opens a fresh BookmarkDB on each call so it reads the current rows, and closes it before
        // returning the result.
        fun inBookmark() = BookmarkDB(activity).let { val b = it.isInBookmark(url); it.close(); b }

        // A long press on an article returns true, meaning the press is consumed, and adds the
        // bookmark.
        assertTrue(list.onItemLongClickListener.onItemLongClick(list, view, 0, list.adapter.getItemId(0)))
        assertTrue(inBookmark())
        assertEquals(View.VISIBLE, bm.visibility)
        assertEquals("BM", bm.text.toString())

        // The second press removes the bookmark, and the same row view hides its label again.
        list.onItemLongClickListener.onItemLongClick(list, view, 0, list.adapter.getItemId(0))
        assertFalse(inBookmark())
        assertEquals(View.GONE, bm.visibility)
    }

    @Test
    fun readMoreAppendsOlderItemsOfTheTabsCategory() {
        val activity = AppTest.startMainActivity()
        // 最新記事一覧 (type 0): a tap on the footer asks for the items older than the last one, newest first.
        val newest = AppTest.firstList(activity)
        val before = titles(newest)
        // The list's count includes the footer, so the last position is the read-more footer.
        val footer = newest.count - 1
        // The footer's view comes from the wrapping adapter, and the click goes through the list's
        // item click listener as a tap would.
        newest.performItemClick(newest.adapter.getView(footer, null, newest), footer, newest.adapter.getItemId(footer))
        // The older items arrive asynchronously and are appended to the same list, so the list is
        // not looked up again.
        AppTest.waitUntil("older items of 最新記事一覧") { titles(newest).size > before.size }
        assertEquals(before + listOf("【野球】首位攻防戦、今夜の予告先発", "新紙幣、いまだに見たことない人が多数派らしい",
            "ジム通い、続ける秘訣は？", "猫カフェの店員、猫に仕事を任せてしまう"), titles(newest))

        // 最近の人気記事 (type 1): scrolling to the end asks for the items older than the last one, by point.
        val popular = loadedList(activity, 1)
        val shown = titles(popular)
        assertEquals("ゲーム機の新型、画像が流出か", shown.last())
        // Selecting the last row scrolls the list to its end, which starts the request for older
        // items.
        popular.setSelection(popular.count - 1)
        AppTest.waitUntil("older items of 最近の人気記事") { titles(popular).size > shown.size }
        // Left at the end, the list may go on to the next older page; the first one appended is checked.
        assertEquals(listOf("【朗報】名作シリーズ、まさかのリメイク決定", "【筋トレ】自宅でできるスクワットの正しいフォーム",
            "料理下手ワイ、カレーを作ったら何故か紫色になる", "サッカー部あるある言ってけ", "【野球】首位攻防戦、今夜の予告先発",
            "猫カフェの店員、猫に仕事を任せてしまう", "漫画家さん、連載終了を発表", "新紙幣、いまだに見たことない人が多数派らしい",
            "プロテインの美味しい飲み方を教えてくれ", "アニメ好きが選ぶ泣ける最終回ランキング",
            "積みゲーが増えすぎて何から遊べばいいか分からない", "ジム通い、続ける秘訣は？"), titles(popular).drop(shown.size).take(12))
    }

    @Test
    fun reloadAndPullToRefreshRebuildTheListsFromSitesDb() {
        val activity = AppTest.startMainActivity()
        val vip = "http://feeds.example/rss/vip.xml"
        // The tab names are read from the pager adapter's page titles, in page order.
        fun tabs() = activity.mViewPager!!.adapter!!.let { a -> (0 until a.count).map { a.getPageTitle(it).toString() } }

        // Setting show to 0 hides the VIP site; the reload below rebuilds the tabs and lists from
        // SitesDB.
        SitesDB(activity).apply { updateShow(vip, 0); close() }
        var old = AppTest.firstList(activity)
        // The toolbar's reload item takes the same path as a tap on it.
        activity.mToolbar!!.menu.performIdentifierAction(R.id.menu_item_reload, 0)
        var list = loadedList(activity, 0, old)
        assertFalse(tabs().contains("VIP速報まとめ"))
        assertEquals(6, tabs().size)
        // The hidden site's articles also leave the special feeds: 26 less VIP's six.
        assertEquals(20, titles(list).size)
        assertFalse(titles(list).contains("【速報】都内で季節外れの大雪、交通機関に乱れ"))

        SitesDB(activity).apply { updateShow(vip, 1); close() }
        old = list
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // The refresh listener is kept in SwipeRefreshLayout's private mListener field. Calling
        // onRefresh on it runs what a pull runs, without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Refreshing is turned on first, as a pull would leave it, so that the later check shows
        // the activity turning it off.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        list = loadedList(activity, 0, old)
        assertEquals("VIP速報まとめ", tabs()[2])
        assertEquals(26, titles(list).size)
        // Advancing the main looper's clock by 600 ms lets delayed work run; the spinner is
        // expected to be stopped by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertFalse(swipe.isRefreshing)

        // With pull-to-refresh off, a swipe between tabs leaves it off.
        prefs.edit().putBoolean("pull_to_refresh_main", false).commit()
        // A fake drag's start and end walk the pager through its scroll states. The activity's
        // handling of these reads the preference again and leaves pull-to-refresh disabled.
        activity.mViewPager!!.run { beginFakeDrag(); endFakeDrag() }
        assertFalse(swipe.isEnabled)
    }
}
