/*
 * Shows the reading history kept in HistoryDB as a paged list, newest row first, and lets the user
 * search it by title, open an article, or delete one or all entries. onCreate applies the saved
 * theme, wires the toolbar, search view, drawer, swipe detector and the header and footer rows,
 * then calls historyList for the first page. Tapping the footer calls showMore, which reads the
 * next page from offset. That cursor position is shared by historyList, search, showMore and
 * delete, while searchWord decides whether a page is filtered by title. isDeleted records whether
 * any row was removed, and onBackPressed turns it into the activity result.
 */
package net.cynerel.base.history

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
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
import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity

class HistoryActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {
    private var mAdapter: RssListAdapter? = null
    private var listView: ListView? = null
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    private var mSearchView: SearchView? = null

    /**
     * Minimum rightward travel in pixels for a fling to open the drawer; onCreate overwrites it
     * from the "menu_display_sensitivity" preference.
     */
    private var swipe_min_distance = 150

    private var gestureDetector: GestureDetector? = null

    private var toolbar: Toolbar? = null
    private var navigationView: NavigationView? = null

    private var mDrawerLayout: DrawerLayout? = null
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    var footerView: View? = null

    /**
     * Row index where the next showMore page starts: it becomes 100 after a full first page, grows
     * by 100 per full page and drops by one per single delete.
     */
    private var offset = 0

    /**
     * Set by delete and deleteAll, so that leaving with back returns RESULT_OK and the caller can
     * tell the history changed.
     */
    private var isDeleted = false
    /**
     * Any fling that has a start event sets this true, and a long press sets it false; while it is
     * true, onItemLongClick ignores the press so a swipe does not open the delete dialog.
     */
    private var isPanningDetect = false

    /**
     * Read from the "oneHand" preference; when on, the header row is 400 pixels tall and the list
     * is scrolled to position 1 so the first article shows and the header sits above it.
     */
    private var inOneHandMode = false
    /**
     * Empty means the unfiltered list is shown; otherwise it is the text matched anywhere in
     * article titles.
     */
    private var searchWord = ""
    /**
     * Backing list handed to RssListAdapter; rows are added and removed through the adapter.
     */
    private var mItems: MutableList<Any> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val themeName = prefs.getString("theme_setting", resources.getString(R.string.defaultTheme))
        // The theme is looked up by its style name, taken from the "theme_setting" preference with
        // R.string.defaultTheme as the default. setTheme runs before setContentView so the layout
        // inflates with it.
        val themeId = resources.getIdentifier(themeName, "style", packageName)
        setTheme(themeId)

        setContentView(R.layout.history)

        toolbar = this.findViewById<View>(R.id.history_tool_bar) as Toolbar
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.title = "履歴"
        toolbar?.subtitle = " - 長押しで削除できます"

        toolbar?.inflateMenu(R.menu.history_menu)
        // Toolbar menu items go through the same handler as the drawer items.
        toolbar?.setOnMenuItemClickListener {
            item : MenuItem ->
            onNavigationItemSelected(item)
            false
        }
        searchWord = ""
        val searchMenuItem = toolbar?.menu?.findItem(R.id.menu_search)
        mSearchView = searchMenuItem?.actionView as SearchView
        mSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Old rows are cleared here because search() only appends. Returning false leaves the
            // default SearchView handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                mSearchView?.clearFocus()
                mAdapter?.clear()
                searchWord = query
                search()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        mDrawerLayout = this.findViewById<View>(R.id.history_drawer_layout) as DrawerLayout
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        mDrawerLayout?.addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()
        // The sensitivity is stored as a string; a missing value falls back to "100" before it is
        // parsed with toInt.
        val str = prefs.getString("menu_display_sensitivity", "100")
        swipe_min_distance = (str ?: "100").toInt()

        gestureDetector = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {

            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                isPanningDetect = false
            }

            // Worked case with the default distance 150: e1.x 50 and e2.x 260 travel 210 pixels.
            // With under 100 pixels of vertical drift and more than 200 px/s of horizontal speed,
            // the drawer opens and true consumes the event.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) {
                    return false
                }
                // Set for every fling with a start event, including flings that do not open the
                // drawer.
                isPanningDetect = true
                return if (e2.x - e1.x > swipe_min_distance && Math.abs(e2.y - e1.y) < 100 && Math.abs(velocityX) > 200) {
                    mDrawerLayout?.openDrawer(Gravity.LEFT)
                    true
                } else {
                    false
                }
            }
        })

        navigationView = this.findViewById<View>(R.id.history_navigation_view) as NavigationView
        navigationView?.setNavigationItemSelectedListener(this)

        isDeleted = false
        listView = this.findViewById<View>(R.id.history_list) as ListView
        listView?.onItemLongClickListener = this

        mItems = ArrayList()

        mAdapter = RssListAdapter(this, mItems, true)
        mAdapter?.setIsAnimOn(true)
        inOneHandMode = prefs.getBoolean("oneHand", false)

        // A blank header added as not selectable shifts every article to list position 1 or later
        // and gives the one-hand mode its top padding.
        val blankView = TextView(this)
        blankView.text = ""
        blankView.height = 0
        listView?.addHeaderView(blankView, null, false)
        if (inOneHandMode) {
            blankView.height = 400
            listView?.setSelection(1)
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The footer is added as selectable so a tap on it reaches the item click listener, where
        // its negative id marks it as the "more" row.
        footerView = inflater.inflate(R.layout.footer, null)
        listView?.addFooterView(footerView, null, true)

        // Header and footer are added before the adapter is set, so the ListView wraps mAdapter in
        // a HeaderViewListAdapter; delete and deleteAll cast to that wrapper.
        listView?.adapter = mAdapter
        setOnItemClickListener(listView, this)

        historyList()
    }

    override fun onDestroy() {
        // Cancels the history write started by the latest article tap.
        mHistoryDBcoroutine?.cancel()
        super.onDestroy()
    }

    /**
     * Loads the first 100 rows ordered by _id descending, so the newest history comes first. Each
     * row is marked as read before it is added to the adapter. An empty table shows a toast and
     * closes the activity.
     */
    private fun historyList() {
        val historyDB = HistoryDB(this)
        val cursor = historyDB.query(null, null, null,
                "_id desc",
                ITEM_PER_PAGE.toString())
        val cnt = cursor.count
        if (cnt > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val item = ListItem()
                    item.setTitle(cursor.getString(cursor.getColumnIndex("article_title")))
                    item.setArticleUrl(cursor.getString(cursor.getColumnIndex("article_address")))
                    item.setDate(cursor.getString(cursor.getColumnIndex("article_date")))
                    item.setSiteName(cursor.getString(cursor.getColumnIndex("site_title")))
                    item.setIsRead(true) // Historyは、閲覧済み
                    mAdapter?.add(item)
                } while (cursor.moveToNext())
            }

            // A page shorter than 100 rows means no more history remains, so the footer goes. A
            // full page sets offset to 100 so the next showMore() starts at the 101st row, and
            // adds the footer back after a search removed it.
            if (cnt < ITEM_PER_PAGE) {
                listView?.removeFooterView(footerView)
            } else{
                offset = ITEM_PER_PAGE
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
            }

            if (inOneHandMode) {
                listView?.setSelection(1)
            }
        } else {
            Toast.makeText(this, "登録されていません", Toast.LENGTH_SHORT).show()
            finish()
        }

        // Every load opens its own HistoryDB and closes both the cursor and the database when it
        // is done.
        cursor.close()
        historyDB.close()
    }

    /**
     * Works like historyList but keeps only titles containing searchWord; for example "kotlin"
     * becomes the pattern "%kotlin%". The caller must clear the adapter first. With no match, only
     * a toast is shown and the activity stays open.
     */
    fun search() {
        val likeParams = arrayOf("%$searchWord%")
        val historyDB = HistoryDB(this)
        val cursor = historyDB.query(null, "article_title like ?", likeParams,
                "_id desc",
                ITEM_PER_PAGE.toString())
        val cnt = cursor.count
        mAdapter?.setIsAnimOn(true)
        if (cnt > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val item = ListItem()
                    item.setTitle(cursor.getString(cursor.getColumnIndex("article_title")))
                    item.setArticleUrl(cursor.getString(cursor.getColumnIndex("article_address")))
                    item.setDate(cursor.getString(cursor.getColumnIndex("article_date")))
                    item.setSiteName(cursor.getString(cursor.getColumnIndex("site_title")))
                    item.setIsRead(true) // Historyは、閲覧済み
                    mAdapter?.add(item)
                } while (cursor.moveToNext())
            }

            // Same footer and offset rule as historyList.
            if (cnt < ITEM_PER_PAGE) {
                listView?.removeFooterView(footerView)
            } else {
                offset = ITEM_PER_PAGE
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
            }

            if (inOneHandMode) {
                listView?.setSelection(1)
            }
        } else {
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }

        cursor.close()
        historyDB.close()
    }

    override fun onBackPressed() {
        // During a search, the first back press restores the unfiltered list and collapses the
        // search view instead of leaving.
        if (!TextUtils.isEmpty(searchWord)) {

            searchWord = ""
            mSearchView?.isIconified = true
            mSearchView?.onActionViewCollapsed()
            mSearchView?.clearFocus()
            mAdapter?.clear()
            historyList()

        } else {
            // The activity's own starting intent is handed back unchanged as the result data.
            val returnIntent = intent

            if (mDrawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                mDrawerLayout?.closeDrawer(GravityCompat.START)
            } else {
                if (isDeleted) {
                    setResult(Activity.RESULT_OK, returnIntent)
                } else {
                    setResult(Activity.RESULT_CANCELED, returnIntent)
                }
                finish()
            }
        }
    }

    /**
     * Appends the next page from offset, using the title filter whenever searchWord is set. The
     * limit string has the form "offset,count"; for example offset 200 gives "200,100", which asks
     * for rows 201 to 300.
     */
    fun showMore() {
        val historyDB = HistoryDB(this)
        val cursor: Cursor

        if (searchWord == "") {
            cursor = historyDB.query(null, null, null,
                    "_id desc",
                    "$offset,$ITEM_PER_PAGE")
        } else {
            val likeParams = arrayOf("%$searchWord%")
            cursor = historyDB.query(null, "article_title like ?", likeParams,
                    "_id desc",
                    "$offset,$ITEM_PER_PAGE")
        }
        val cnt = cursor.count
        if (cnt > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val item = ListItem()
                    item.setTitle(cursor.getString(cursor.getColumnIndex("article_title")))
                    item.setArticleUrl(cursor.getString(cursor.getColumnIndex("article_address")))
                    item.setDate(cursor.getString(cursor.getColumnIndex("article_date")))
                    item.setSiteName(cursor.getString(cursor.getColumnIndex("site_title")))
                    item.setIsRead(true) // Historyは、閲覧済み
                    mAdapter?.add(item)

                } while (cursor.moveToNext())
            }
        }

        // The footer is also removed when the page comes back empty. Only a full page moves offset
        // forward.
        if (cnt < ITEM_PER_PAGE) {
            listView?.removeFooterView(footerView)
        } else{
            offset += ITEM_PER_PAGE
        }

        cursor.close()
        historyDB.close()
    }

    /**
     * Header and footer carry negative ids and are skipped, and so is a long press that follows a
     * fling. True is returned for article rows even when their URL is empty and no dialog appears.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        if (id < 0 || isPanningDetect) {
            return false
        }

        val listView = parent as ListView
        val articleUrl = (listView.getItemAtPosition(position) as ListItem).articleUrl
        val title = (listView.getItemAtPosition(position) as ListItem).title as String

        if (!TextUtils.isEmpty(articleUrl)) {
            AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("履歴から削除")
                    .setMessage("「" + title + "」を削除します")
                    .setPositiveButton("Yes") {
                        // Only Yes deletes; the empty Cancel handler just lets the dialog close.
                        dialog, which -> delete(articleUrl, listView, position)
                    }
                    .setNegativeButton("Cancel") {
                        dialog, which ->

                    }
                    .show()
        }

        return true
    }

    /**
     * Removes every database row for url, then removes the clicked row from the list. position is
     * a ListView position that counts the header, so getItemAtPosition resolves through the header
     * wrapper to the right ListItem.
     */
    fun delete(url: String?, listView: ListView, position: Int) {
        val historyDB = HistoryDB(this)
        if (url != null) {
            historyDB.delete(url)
        }
        historyDB.close()
        isDeleted = true
        // One row fewer is loaded, so the next page starts one row earlier.
        offset--

        val hlva = listView.adapter as HeaderViewListAdapter
        val adapter = hlva.wrappedAdapter as RssListAdapter
        val listItem = listView.getItemAtPosition(position) as ListItem
        adapter.remove(listItem)
    }

    /**
     * Shared by the drawer and the toolbar menu. The drawer is closed after any item and true is
     * returned.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Un-iconifying expands the search view so the user can type at once.
        if ( id == R.id.action_search) {
            mSearchView?.isIconified = false
        }else if (id == R.id.menu_item1) {
            listView?.setSelection(0)
        } else if (id == R.id.menu_item2) {
            // The header row is position 0, so the last row is at the adapter's count; without an
            // adapter this is position 0.
            listView?.setSelection(mAdapter?.count ?: 0)
        } else if (id == R.id.menu_item3) {
            deleteAllDialogShow()
        }

        mDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId

        if (id == R.id.menu_item1) {
            listView?.setSelection(0)
        } else if (id == R.id.menu_item2) {
            // listView.count includes the header and footer rows, so count minus one is the last
            // list position; without a list this is position 0.
            listView?.setSelection((listView?.count ?: 1) - 1)
        } else if (id == R.id.menu_item3) {
            deleteAllDialogShow()
        }
        return true
    }

    /**
     * Asks for confirmation; only Yes clears the history.
     */
    private fun deleteAllDialogShow() {
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("削除の確認")
                .setMessage("すべての履歴を削除します")
                .setPositiveButton("Yes") {
                    dialog, which -> deleteAll(listView)
                }
                .setNegativeButton("Cancel") {
                    dialog, which ->

                }
                .show()
    }

    /**
     * Empties the database and the adapter, then removes the footer because no further page can
     * load.
     */
    fun deleteAll(listView: ListView?) {
        val historyDB = HistoryDB(baseContext)
        historyDB.deleteAll()
        historyDB.close()
        isDeleted = true

        val hlva = listView?.adapter as HeaderViewListAdapter
        val adapter = hlva.wrappedAdapter as RssListAdapter
        adapter.clear()

        listView?.removeFooterView(footerView)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch goes to the gesture detector first. Only a drawer-opening fling returns true,
        // and that event then skips normal dispatch; all other events reach the views as usual.
        return gestureDetector?.onTouchEvent(ev) == true || super.dispatchTouchEvent(ev)
    }

    /**
     * A negative id is the footer, since the header cannot be selected, and a tap on it loads the
     * next page. An article tap marks the row read, records it through HistoryDBCoroutine, then
     * opens it either in an external browser (the "browser" preference) or in WebViewActivity with
     * request code 0. A row with an empty URL returns its list index as RESULT_OK and closes the
     * activity.
     */
    fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
        if (pListView != null) {
            pListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, index, id ->
                if (id < 0) {
                    // Footer Viewをタップした時の処理
                    (pActivity as HistoryActivity).showMore()
                } else {
                    val lv = parent as ListView

                    val articleUrl = (lv.getItemAtPosition(index) as ListItem).articleUrl
                    if (!TextUtils.isEmpty(articleUrl)) {
                        val siteUrl = (lv.getItemAtPosition(index) as ListItem).getmSiteUrl()
                        val title = (lv.getItemAtPosition(index) as ListItem).title as String
                        val prefs = PreferenceManager.getDefaultSharedPreferences(pActivity)
                        val isBrowserOpen = prefs.getBoolean("browser", false)

                        RssParserCoroutine.setRead(true, pActivity, lv, index, view!!)

                        // Each tap replaces the previous coroutine reference, so onDestroy only
                        // cancels the latest one.
                        mHistoryDBcoroutine = HistoryDBCoroutine(pActivity)
                        mHistoryDBcoroutine?.execute(articleUrl!!, lv.getItemAtPosition(index) as ListItem)
                        if (isBrowserOpen) {
                            val uri = Uri.parse(articleUrl)
                            val i = Intent(Intent.ACTION_VIEW, uri)
                            pActivity.startActivity(i)
                        } else {
                            pActivity as HistoryActivity
                            val i = Intent(pActivity.application, WebViewActivity::class.java)
                            i.putExtra("articleUrl", articleUrl)
                            i.putExtra("siteUrl", siteUrl)
                            i.putExtra("title", title)
                            pActivity.startActivityForResult(i, 0)
                        }
                    } else {
                        pActivity as HistoryActivity
                        val returnIntent = pActivity.intent
                        // index is a ListView position and counts the header row.
                        returnIntent.putExtra("indexPosition", index)
                        pActivity.setResult(Activity.RESULT_OK, returnIntent)
                        pActivity.finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Page size, used both as the query limit and as the test for whether more rows may
         * remain.
         */
        private const val ITEM_PER_PAGE = 100
    }

}
