/*
 * Shows saved bookmarks in a paged list, lets the user filter them by title, open one, and delete
 * one or all of them. onCreate applies the theme from preferences and wires up the toolbar,
 * drawer, search box and a fling detector, then bookmarkList loads the 100 newest rows into
 * mAdapter. Tapping the footer calls moreBookmark, which reads the next page from offset and
 * follows the current searchWord. offset and the footer view are shared paging state: bookmarkList
 * and search set them after the first page, moreBookmark advances them, and deleteBookmark pulls
 * offset back by one. On back, the caller gets RESULT_OK if anything was deleted, otherwise
 * RESULT_CANCELED.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.history.HistoryDBCoroutine

/**
 * Handles long-clicks for deletion and menu items from both the drawer and the toolbar.
 */
class BookmarkActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener,
    NavigationView.OnNavigationItemSelectedListener {
    private var toolbar: Toolbar? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mSearchView: SearchView? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Minimum rightward travel in pixels for a fling to open the drawer; onCreate replaces it with
     * the "menu_display_sensitivity" preference.
     */
    private var SWIPE_MIN_DISTANCE = 150
    /**
     * Set by both delete paths and read in onBackPressed to choose the result code.
     */
    private var isBookmarkDeleted = false
    /**
     * Set when a fling starts and cleared by a long press the detector sees; while it is true,
     * onItemLongClick shows no dialog.
     */
    private var isPanningDetect = false
    private var gestureDetector: GestureDetector? = null
    private var mItems: MutableList<ListItem?>? = null
    private var mAdapter: RssListAdapter? = null
    /**
     * Row offset where the next page starts for moreBookmark.
     */
    private var offset = 0
    var footerView: View? = null
    private var inOneHandMode = false
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    /**
     * Empty means the unfiltered list; any other value makes moreBookmark and onBackPressed treat
     * the screen as search results.
     */
    private var searchWord: String? = ""
    private var listView: ListView? = null
    private var navigationView: NavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val theme = pref.getString("theme_setting", defaultTheme)
        // The theme preference holds a style name, which is looked up as a style resource in this
        // package.
        setTheme(resources.getIdentifier(theme, "style", packageName))
        setContentView(R.layout.bookmark)
        toolbar = findViewById<View>(R.id.bookmark_tool_bar) as Toolbar
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.title = "ブックマーク"
        toolbar?.subtitle = " - 長押しで削除できます"
        toolbar?.inflateMenu(R.menu.bookmark_menu)
        // Toolbar menu clicks share the drawer's handler, which also closes the drawer.
        toolbar?.setOnMenuItemClickListener { menuItem ->
            onNavigationItemSelected(menuItem)
            false
        }
        searchWord = ""
        // This is a non-null cast, so it throws if the search item or its action view is missing.
        mSearchView = toolbar?.menu?.findItem(R.id.menu_search)?.actionView as SearchView
        mSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

            // Submitting a query empties the list and fills it with the first page of matches;
            // search only appends, so the clear must come first.
            override fun onQueryTextSubmit(query: String): Boolean {
                mSearchView?.clearFocus()
                mAdapter?.clear()
                searchWord = query
                search()
                return false
            }
        })
        mDrawerLayout = findViewById<View>(R.id.bookmark_drawer_layout) as DrawerLayout
        mDrawerToggle = ActionBarDrawerToggle(this,
            mDrawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close)
        mDrawerLayout?.addDrawerListener(mDrawerToggle!!)
        mDrawerToggle?.syncState()
        // The preference is stored as a string, so toInt throws if it is not a whole number; when
        // it is unset, 100 is used.
        SWIPE_MIN_DISTANCE = pref.getString("menu_display_sensitivity", "100")!!.toInt()
        gestureDetector = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {}
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                isPanningDetect = false
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float,
            ): Boolean {
                // With no start event there is no distance to measure, so the fling is ignored.
                if (e1 == null) return false
                isPanningDetect = true
                // Example: with a threshold of 100, a fling 160 px right with 40 px vertical drift
                // at 500 px/s opens the drawer, but a leftward fling or 120 px of vertical drift
                // does not.
                when {
                    (e2.x - e1.x > SWIPE_MIN_DISTANCE
                            && Math.abs(e2.y - e1.y) < 100
                            && Math.abs(velocityX) > 200) -> {
                        mDrawerLayout?.openDrawer(Gravity.LEFT)
                        return true
                    }
                }
                return false
            }
        })
        navigationView = findViewById<View>(R.id.bookmark_navigation_view) as NavigationView
        navigationView?.setNavigationItemSelectedListener(this)
        isBookmarkDeleted = false
        listView = findViewById<View>(R.id.bookmark_list) as ListView
        listView?.onItemLongClickListener = this
        mItems = ArrayList()
        // The adapter is built over mItems and starts with its item animation turned on.
        mAdapter = RssListAdapter(this, mItems as MutableList<Any>, true)
        mAdapter!!.setIsAnimOn(true)
        inOneHandMode = pref.getBoolean("oneHand", false)
        // A header row of zero height takes position 0, and passing false keeps it from being
        // selected or clicked.
        val spaceView = TextView(this)
        spaceView.text = ""
        spaceView.height = 0
        listView?.addHeaderView(spaceView, null, false)
        // In one-hand mode the header becomes 400 high, and selecting position 1 scrolls to the
        // first bookmark row.
        if (inOneHandMode) spaceView.height = 400
        if (inOneHandMode) listView?.setSelection(1)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.footer, null)
        // The footer can be selected, so tapping it reaches onItemClick with a negative id and
        // loads the next page.
        listView?.addFooterView(footerView, null, true)
        listView?.adapter = mAdapter
        setOnItemClickListener(listView, this)
        bookmarkList()
    }

    override fun onDestroy() {
        Log.d("coroutine", "BookmarkActivity onDestroy")
        mHistoryDBcoroutine?.cancel()
        super.onDestroy()
    }

    /**
     * Loads the newest page, at most 100 rows by descending _id, and reads each row's read state
     * from the history database. An empty table shows a toast and closes the screen.
     */
    private fun bookmarkList() {
        val bookmarkDB = BookmarkDB(this)
        val c = bookmarkDB.query(null,
            null,
            null,
            "_id desc",
            ITEM_PER_PAGE.toString())
        val cnt = c.count
        val historyDB = HistoryDB(this)
        if (cnt > 0) {
            if (c.moveToFirst()) {
                do {
                    val titleIndex = c.getColumnIndex("article_title")
                    val urlIndex = c.getColumnIndex("article_address")
                    val dateIndex = c.getColumnIndex("article_date")
                    val siteTitleIndex = c.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = c.getString(titleIndex)
                    item.articleUrl = c.getString(urlIndex)
                    item.date = c.getString(dateIndex)
                    item.setSiteName(c.getString(siteTitleIndex))
                    // Articles already in the history database are flagged as read.
                    item.setIsRead(historyDB.isRead(item.articleUrl))
                    mAdapter?.add(item)
                } while (c.moveToNext())
            }
            // Fewer than 100 rows means there is no further page, so the footer goes away. Exactly
            // 100 keeps it, or adds it back after a search removed it, and the next load starts at
            // row 100.
            if (cnt < ITEM_PER_PAGE) listView?.removeFooterView(footerView) else offset = ITEM_PER_PAGE
            if (cnt == ITEM_PER_PAGE && listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
            if (inOneHandMode) listView?.setSelection(1)
        } else {
            Toast.makeText(this, "ブックマークが登録されていません", Toast.LENGTH_SHORT).show()
            // The screen closes without calling setResult, so the caller receives the default
            // canceled result.
            finish()
        }
        c.close()
        bookmarkDB.close()
        historyDB.close()
    }

    /**
     * Adds the first page of bookmarks whose title contains searchWord. Because the pattern is
     * "%word%", a % or _ typed by the user also acts as a wildcard. With no match only a toast is
     * shown, and the list and footer stay as they were.
     */
    fun search() {
        val bookmarkDB = BookmarkDB(this)
        val c = bookmarkDB.query(null,
            "article_title like ?",
            arrayOf("%" + searchWord + "%"),
            "_id desc",
            ITEM_PER_PAGE.toString())
        val cnt = c.count
        val historyDB = HistoryDB(this)
        // The item animation is turned back on for the search results.
        mAdapter?.setIsAnimOn(true)

        if (cnt > 0) {
            if (c.moveToFirst()) {
                do {
                    val titleIndex = c.getColumnIndex("article_title")
                    val urlIndex = c.getColumnIndex("article_address")
                    val dateIndex = c.getColumnIndex("article_date")
                    val siteTitleIndex = c.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = c.getString(titleIndex)
                    item.articleUrl = c.getString(urlIndex)
                    item.date = c.getString(dateIndex)
                    item.setSiteName(c.getString(siteTitleIndex))
                    item.setIsRead(historyDB.isRead(item.articleUrl))
                    mAdapter?.add(item)
                } while (c.moveToNext())
            }
            if (cnt < ITEM_PER_PAGE) listView?.removeFooterView(footerView) else offset = ITEM_PER_PAGE
            if (cnt == ITEM_PER_PAGE && listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
            if (inOneHandMode) listView?.setSelection(1)
        } else {
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
        c.close()
        bookmarkDB.close()
        historyDB.close()
    }

    /**
     * Back works in three steps: close an open drawer, then leave a search and reload the full
     * list, then close the screen with a result.
     */
    override fun onBackPressed() {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.START)
        } else if (!TextUtils.isEmpty(searchWord)) {
            searchWord = ""
            mSearchView?.isIconified = true
            mSearchView?.onActionViewCollapsed()
            mSearchView?.clearFocus()
            mAdapter?.clear()
            bookmarkList()
        } else {
            val data = intent
            // The launching intent is returned unchanged as the result data.
            if (isBookmarkDeleted) setResult(RESULT_OK, data) else setResult(RESULT_CANCELED, data)
            finish()
        }
    }

    /**
     * Appends the next page, using the same filter as the current view. The limit string
     * "offset,100" is SQLite's offset-and-count form: once the first page is full, offset is 100
     * and "100,100" fetches rows 101–200. If 37 rows come back, the footer is removed and offset
     * stays at 100.
     */
    fun moreBookmark() {
        val bookmarkDB = BookmarkDB(this)
        val c: Cursor
        if (searchWord == "") {
            c = bookmarkDB.query(null,
                null,
                null,
                "_id desc",
                offset.toString() + "," + ITEM_PER_PAGE.toString())
        } else {
            c = bookmarkDB.query(null,
                "article_title like ?",
                arrayOf("%" + searchWord + "%"),
                "_id desc",
                offset.toString() + "," + ITEM_PER_PAGE.toString())
        }
        val cnt = c.count
        val historyDB = HistoryDB(this)
        if (cnt > 0) {
            if (c.moveToFirst()) {
                do {
                    val titleIndex = c.getColumnIndex("article_title")
                    val urlIndex = c.getColumnIndex("article_address")
                    val dateIndex = c.getColumnIndex("article_date")
                    val siteTitleIndex = c.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = c.getString(titleIndex)
                    item.articleUrl = c.getString(urlIndex)
                    item.date = c.getString(dateIndex)
                    item.setSiteName(c.getString(siteTitleIndex))
                    item.setIsRead(historyDB.isRead(item.articleUrl))
                    mAdapter?.add(item)
                } while (c.moveToNext())
            }
        }
        // Only a full page moves offset forward, by 100, because a shorter page means the end has
        // been reached.
        if (cnt < ITEM_PER_PAGE) listView?.removeFooterView(footerView) else offset += ITEM_PER_PAGE
        c.close()
        bookmarkDB.close()
        historyDB.close()
    }

    /**
     * A header or footer (negative id) or a press right after a fling returns false and opens no
     * dialog. Otherwise the event is consumed, even when the item has no URL and nothing is shown.
     */
    override fun onItemLongClick(av: AdapterView<*>, v: View, position: Int, id: Long): Boolean {
        if (id < 0 || isPanningDetect) return false
        val lv = av as ListView
        val url = (lv.getItemAtPosition(position) as ListItem).articleUrl
        val title = (lv.getItemAtPosition(position) as ListItem).title as String
        if (!TextUtils.isEmpty(url)) {
            AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ブックマークの削除")
                .setMessage("「" + title + "」を削除します")
                .setPositiveButton("Yes") { dialog, which -> deleteBookmark(url, lv, position) }
                .setNegativeButton("Cancel") { dialog, which -> }.show()
        }
        return true
    }

    /**
     * Deletes the row by its article URL, then removes the item from the RssListAdapter that the
     * ListView wraps in a HeaderViewListAdapter because a header and footer were added. Example:
     * with offset 100, deleting one row shifts the rest up, so the next page must start at row 99.
     */
    fun deleteBookmark(url: String?, listView: ListView, position: Int) {
        val bookmarkDB = BookmarkDB(this)
        bookmarkDB.delete(url)
        bookmarkDB.close()
        isBookmarkDeleted = true
        // One row fewer is loaded, so the next page starts one row earlier.
        offset--
        (((listView.adapter as HeaderViewListAdapter).wrappedAdapter as RssListAdapter)).remove(
            (listView.getItemAtPosition(position) as ListItem))
    }

    /**
     * Shared by the drawer and the toolbar menu; the drawer is closed afterwards whichever item
     * was chosen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Expanding the search view opens its text field.
            R.id.action_search -> mSearchView!!.isIconified = false
            R.id.menu_item1 -> listView!!.setSelection(0)
            // The header row is position 0, so the last bookmark is at the adapter's count.
            R.id.menu_item2 -> listView!!.setSelection(mAdapter!!.count)
            R.id.menu_item3 -> deleteAllDialogShow()
        }
        mDrawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId
        when (id) {
            R.id.menu_item1 -> listView!!.setSelection(0)
            // ListView.count includes the header and the footer when it is attached, so count - 1
            // scrolls to the footer row if it is there and to the last bookmark if it is not.
            R.id.menu_item2 -> listView!!.setSelection(listView!!.count - 1)
            R.id.menu_item3 -> deleteAllDialogShow()
        }
        return true
    }

    private fun deleteAllDialogShow() {
        AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("削除の確認")
            .setMessage("すべてのブックマークを削除します")
            .setPositiveButton("Yes") { dialog, which -> deleteAll(listView) }
            .setNegativeButton("Cancel") { dialog, which -> }.show()
    }

    /**
     * Empties the bookmark table and the adapter, and removes the footer since there is nothing
     * left to page.
     */
    fun deleteAll(listView: ListView?) {
        val bookmarkDB = BookmarkDB(baseContext)
        bookmarkDB.deleteAll()
        bookmarkDB.close()
        isBookmarkDeleted = true
        ((listView!!.adapter as HeaderViewListAdapter).wrappedAdapter as RssListAdapter).clear()
        listView.removeFooterView(footerView)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every touch goes to the gesture detector first; an event that opens the drawer with a
        // fling is consumed and never reaches the views.
        return if (gestureDetector!!.onTouchEvent(event)) true else super.dispatchTouchEvent(event)
    }

    /**
     * A negative id marks the footer and loads another page. An item with a URL is recorded in
     * history, marked read, and opened. An item without a URL hands its position back to the
     * caller and closes the screen.
     */
    fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
        pListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (id < 0) {
                    (pActivity as BookmarkActivity).moreBookmark()
                    return
                }
                val lv = parent as ListView
                val link = (lv.getItemAtPosition(position) as ListItem).articleUrl
                if (!TextUtils.isEmpty(link)) {
                    val siteUrl = (lv.getItemAtPosition(position) as ListItem).getmSiteUrl()
                    val title = (lv.getItemAtPosition(position) as ListItem).title as String
                    val date = (lv.getItemAtPosition(position) as ListItem).date as String
                    val siteName = (lv.getItemAtPosition(position) as ListItem).getmSiteName()
                    val pref = PreferenceManager.getDefaultSharedPreferences(pActivity)
                    val useDefaultBrowser = pref.getBoolean("browser", false)

                    // 一覧の背景を暗くする
                    val historyDB = HistoryDB(pActivity)
                    // The visit is written to the history database before the article is opened.
                    historyDB.insert(title, link, date, siteName, siteUrl)
                    historyDB.close()
                    RssParserCoroutine.setRead(true, pActivity, lv, position, view)
                    // A new HistoryDBCoroutine is created for each click and kept in the field so
                    // that onDestroy can cancel the latest one.
                    mHistoryDBcoroutine = HistoryDBCoroutine(pActivity)
                    mHistoryDBcoroutine!!.execute(link, lv.getItemAtPosition(position) as ListItem)
                    if (useDefaultBrowser) {
                        // 標準ブラウザで開く
                        val defaultUri = Uri.parse(link)
                        val defaultIntent = Intent(Intent.ACTION_VIEW, defaultUri)
                        pActivity.startActivity(defaultIntent)
                    } else {
                        // アプリ内ブラウザで開く
                        val activity = pActivity as BookmarkActivity
                        val intent = Intent(activity.application,
                            WebViewActivity::class.java)
                        intent.putExtra("articleUrl", link)
                        intent.putExtra("siteUrl", siteUrl)
                        intent.putExtra("title", title)
                        // Uses request code 0.
                        activity.startActivityForResult(intent, 0)
                    }
                } else {
                    // URLのない項目は位置を呼び出し元へ返す
                    val activity = pActivity as BookmarkActivity
                    val intent = activity.intent
                    // This is the ListView position, which counts the header row, so the first
                    // bookmark is at 1.
                    intent.putExtra("indexPosition", position)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Page size, used both as the SQL limit and to decide whether the footer stays.
         */
        const val ITEM_PER_PAGE = 100
    }
}
