/*
 * Shows search results for a query that arrives as an ACTION_SEARCH intent, at launch or through
 * onNewIntent; both paths go through handleIntent into search. search saves the query to recent
 * suggestions when enabled, builds a fresh RssListAdapter and starts a SearchCoroutine that fills
 * it. A footer tap calls showMore, which runs that same coroutine again from a Unix time parsed
 * from startDate. Row taps record history and open the article, and long presses toggle a bookmark
 * and set isDeleted, which picks the result code sent back on back press. A GestureDetector fed
 * from dispatchTouchEvent opens the left drawer on a rightward fling.
 */
package net.cynerel.base.search

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SearchRecentSuggestionsProvider
import android.net.Uri
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.JvmStatic

import net.cynerel.base.BookmarkDB
import net.cynerel.base.GetKeywordsCoroutine
import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.history.HistoryDBCoroutine

/**
 * The activity is its own list long-click listener and navigation listener, and toolbar menu
 * clicks are routed to onNavigationItemSelected as well, so the toolbar and the drawer share one
 * dispatch.
 */
class SearchActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {

    companion object {

        private val ITEM_PER_PAGE = 100

        var OPEN_SEARCH = "open search"

        @JvmStatic
        public fun showHistryDeleteDialog(context: Context?) {
            AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("確認")
                    .setMessage("検索履歴を全て消去します")
                    .setPositiveButton("OK"){ dialog, i->
                        val suggestions = SearchRecentSuggestions(context, context?.getString(R.string.authority), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                        suggestions.clearHistory()
                        Toast.makeText(context, "消去しました", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Cancel"){ dialog, i ->  }
                    .show()

        }

    }

    /**
     * Kept in a field only so onDestroy can cancel it; each history tap replaces the previous
     * instance.
     */
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    private var mGetKeywordsCoroutine: GetKeywordsCoroutine? = null

    /**
     * Replaced on every search; showMore executes the most recent instance again instead of
     * creating a new one.
     */
    private var searchCoroutine: SearchCoroutine? = null

    private var searchView: SearchView? = null
    var searchIntent : Intent? = null

    private var searchWord: String? = null

    private var toolbar: Toolbar? = null
    private var mDrawerLayout: DrawerLayout? = null
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    /**
     * Backing list of mAdapter; search replaces both together so the adapter never holds items
     * from an earlier query.
     */
    private lateinit var mItems: ArrayList<Any>
    private var mAdapter: RssListAdapter? = null
    private var listView: ListView? = null

    var headerView: TextView? = null
    var mFooterView: View? = null
    var mFooterTextView: TextView? = null

    /**
     * Set once any bookmark is removed here, after which onBackPressed returns RESULT_OK instead
     * of RESULT_CANCELED.
     */
    private var isDeleted = false
    /**
     * Timestamp text in yyyy-MM-dd'T'HH:mm:ss form that showMore parses to load further results;
     * while empty, showMore does nothing.
     */
    internal var startDate = ""

    private var gestureDetector: GestureDetector? = null
    /**
     * Minimum rightward travel in pixels for a fling to open the drawer; onCreate overwrites it
     * from the menu_display_sensitivity preference, so this value only holds before that.
     */
    private var SWIPE_MIN_DISTANCE = 150 // スワイプでペインを開く感度 初期値150
    private var navigationView: NavigationView? = null
    private var inOneHandMode: Boolean = false
    /**
     * Set on every fling and cleared only by a long press; while it is true, onItemLongClick
     * ignores the press.
     */
    private var isPanningDetect: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val context : Context = this

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // テーマの反映
        val defaultTheme = resources.getString(R.string.defaultTheme)
        // The stored theme name is resolved to a style id by name, and it must be applied before
        // setContentView so the inflated views use it.
        val theme = pref.getString("theme_setting", defaultTheme)
        setTheme(resources.getIdentifier(theme, "style", getPackageName()))

        setContentView(R.layout.search)

        // toolbar周り設定
        toolbar = findViewById<View>(R.id.search_tool_bar) as Toolbar
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.title = "検索結果"
        toolbar?.inflateMenu(R.menu.search_menu)
        toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Returning false after delegating leaves the menu item free for default handling,
                // while onNavigationItemSelected also closes the drawer.
                onNavigationItemSelected(item)
                return false
            }
        })
        searchWord = ""


        // ************** 検索時の挙動設定 **************

        val actionSearch = toolbar?.menu?.findItem(R.id.menu_search)
        searchView = actionSearch?.actionView as SearchView
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        // Binds this activity's searchable configuration, so a submitted query is sent as a search
        // intent that handleIntent then receives.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))


        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                // Collapsing first and returning false lets SearchView carry out its default
                // submit, which sends the search intent.
                searchView?.isIconified = true // 最初に戻る
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                return false
            }
        })

        /** ******************************************************
         * DrawerLayout設定
         * ******************************************************
         */
        mDrawerLayout = findViewById<View>(R.id.search_drawer_layout) as DrawerLayout
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close)
        mDrawerLayout?.addDrawerListener(mDrawerToggle)
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        mDrawerToggle.syncState()

        /** ******************************************************
         * 右スワイプ時に左ペイン表示
         * ******************************************************
         */
        val numstr = pref.getString("menu_display_sensitivity", "100")
        // The preference is stored as a string and parsed to an int; a null value falls back to
        // 100.
        SWIPE_MIN_DISTANCE = if (numstr != null) numstr.toInt() else 100
        gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
            override fun onDown(motionEvent: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(motionEvent: MotionEvent) {}

            override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(motionEvent: MotionEvent) {
                isPanningDetect = false
            }

            /**
             * e1は押し始めた指の座標、e2は指が離れた座標、velocityXはX軸方向スクロール速度
             */
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without the starting down event no distance can be measured, so such a fling is
                // ignored.
                if (e1 == null) return false

                // Marks any fling, not only ones that open the drawer, so a long press that
                // follows is not taken as a bookmark toggle.
                isPanningDetect = true

                // swipe from left to right
                if (e2.x - e1.x > SWIPE_MIN_DISTANCE && 100 > Math.abs(e2.y - e1.y) && Math.abs(velocityX) > 200) {
                    // Example with sensitivity 100: a fling from x=50 to x=200 (travel 150 > 100)
                    // with vertical drift under 100 px and horizontal speed above 200 px/s opens
                    // the drawer.
                    mDrawerLayout?.openDrawer(Gravity.LEFT) // 左のペインを出す
                }
                // Returning false keeps dispatchTouchEvent passing the touch on to super, so the
                // list still scrolls and clicks.
                return false
            }
        })

        /** ******************************************************
         * Navigation drawer
         * ******************************************************
         */
        navigationView = findViewById<View>(R.id.search_navigation_view) as NavigationView
        navigationView?.setNavigationItemSelectedListener(this)


        // View
        isDeleted = false
        listView = findViewById<View>(R.id.search_list) as ListView
        listView?.onItemLongClickListener = this

        mItems = ArrayList()
        mAdapter = RssListAdapter(context, mItems, true)
        mAdapter!!.setIsAnimOn(true)
        inOneHandMode = pref.getBoolean("oneHand", false)
        headerView = TextView(context)

        if (headerView != null) {
            headerView!!.text = ""
            headerView!!.height = 0
            // The header is not selectable and shifts every result down by one list position;
            // ListView reports a negative id for header and footer rows, which the click handlers
            // test for.
            listView?.addHeaderView(headerView, null, false)
            if (inOneHandMode) {
                // In one-hand mode the 400 px header pushes results lower, and setSelection(1)
                // starts the list at the first row after the header.
                headerView!!.height = 400
                listView?.setSelection(1)
            }
        }

        // フッター追加
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mFooterView = inflater.inflate(R.layout.footer, null)
        mFooterTextView = mFooterView?.findViewById<View>(R.id.footer_text) as TextView
        // The footer stays hidden until search shows it, so no load-more row appears before a
        // query runs.
        mFooterView?.setVisibility(View.GONE)
        mFooterTextView?.setVisibility(View.VISIBLE)

        if (listView != null) {
            // Added as selectable so a footer tap reaches the item click listener, which then
            // calls showMore.
            listView?.addFooterView(mFooterView, null, true)
            listView?.setAdapter(mAdapter)
        }

        setOnItemClickListener(listView, context)

        // Handles the launch intent only after the list, adapter and header exist, because search
        // dereferences headerView with !!.
        handleIntent(intent)
    }


    override fun onDestroy() {
        // Cancels every background task this activity may have started before teardown.
        if (searchCoroutine != null) {
            searchCoroutine!!.cancel()
        }
        if (mHistoryDBcoroutine != null) {
            mHistoryDBcoroutine!!.cancel()
        }
        if (mGetKeywordsCoroutine != null) {
            mGetKeywordsCoroutine!!.cancel()
        }
        super.onDestroy()
    }

    /**
     * Intent処理
     */
    override fun onNewIntent(intent: Intent) {
        // SearchManager.QUERYで取得したquery文字列を処理
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls, in onBackPressed and row taps,
        // see the newest search instead of the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {

        // The adapter is cleared before search swaps in a new one, so old rows vanish right away.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // 前回のadapterをclear
            if (mAdapter != null) {
                mAdapter!!.clear()
            }
            searchWord = query
            search()
        }else{
            // Any other intent just expands the search field so the user can type a query.
            searchView?.isIconified = false
        }
    }

    override fun onSearchRequested(): Boolean {
        val bundle = Bundle()
        // Opens the search UI with no initial query, an empty app-data bundle and local rather
        // than global search.
        startSearch(null, false, bundle, false)
        return true
    }

    /**
     * 検索実行
     */
    fun search() {

        val context: Context = this
        val pref = PreferenceManager.getDefaultSharedPreferences(context)

        // 検索履歴保存
        val isSearchHistory = pref.getBoolean("searchHistory", true)
        // Saving is on by default; the searchHistory preference turns it off.
        if (isSearchHistory) {
            val suggestions = SearchRecentSuggestions(applicationContext,
                    this.getString(R.string.authority), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
            suggestions.saveRecentQuery(searchWord, null)
        }

        searchView?.isIconified = false
        // Shows the current query in the expanded field without submitting it again, which would
        // start another search.
        searchView?.setQuery(searchWord, false)
        searchView?.clearFocus()

        mItems = ArrayList()
        mAdapter = RssListAdapter(context, mItems, true)
        listView?.setAdapter(mAdapter)

        // 検索スレ実行
        searchCoroutine = SearchCoroutine(context, searchWord.toString(), mAdapter!!, 0, headerView!!, mFooterTextView)
        // Starts from offset 0 and hands the coroutine the adapter plus the header and footer text
        // views it updates; this requires onCreate to have created headerView.
        searchCoroutine!!.execute()
        mFooterView?.setVisibility(View.VISIBLE)
    }

    override fun onBackPressed() {
        val intent = getIntent()
        // An open drawer is closed first, so back only leaves the activity when no drawer is
        // showing.
        if (mDrawerLayout?.isDrawerOpen(Gravity.START) == true) {
            mDrawerLayout?.closeDrawer(Gravity.START)
        } else {

            if (isDeleted) {
                setResult(RESULT_OK, intent)
            } else {
                setResult(RESULT_CANCELED, intent)
            }
            finish()
        }
    }


    /**
     * SimpleDateFormat parses startDate in the default time zone, and milliseconds become seconds,
     * e.g. 90,500 ms gives mUnixTime 90. A string that does not parse is logged and nothing more
     * is loaded.
     */
    fun showMore() {
        // 続きを読み込む for searchCoroutine
        try {
            val date = startDate
            if (!TextUtils.isEmpty(date)) {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                val dateRSS = simpleDateFormat.parse(date)

                searchCoroutine?.mUnixTime = (dateRSS?.time ?: 0L) / 1000
                searchCoroutine?.execute()
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true in every case, so a long press never also fires a normal click.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // フリング検出中は処理しない
        if (0 > id || isPanningDetect) {
            return true
        } else {
            val context : Context = this

            // getItemAtPosition works with list positions that include the header, so position
            // maps straight to the tapped row.
            val listView = parent as ListView
            val url = (listView.getItemAtPosition(position) as ListItem).getArticleUrl()
            val title = (listView.getItemAtPosition(position) as ListItem).getTitle() as String
            val date = (listView.getItemAtPosition(position) as ListItem).getDate() as String
            val site = (listView.getItemAtPosition(position) as ListItem).getmSiteName()
            if (!TextUtils.isEmpty(url)) {
                val bookmarkDB = BookmarkDB(context)
                val insertResult = bookmarkDB.insert(title, url, date, site, "")

                // A positive insert result counts as added; -2 leads to deleting the bookmark by
                // URL; any other value shows the failure toast.
                if (0 < insertResult) {
                    Toast.makeText(context, "ブックマークに追加しました", Toast.LENGTH_SHORT).show()
                    val bkText = view.findViewWithTag<TextView>("bookmark")
                    bkText.text = "BM"
                    bkText.visibility = View.VISIBLE
                    // リスト項目のデータも同期
                    (listView.getItemAtPosition(position) as ListItem).setIsInBookmark(true)
                } else if (-2L == insertResult) {
                    bookmarkDB.delete(url)
                    isDeleted = true
                    Toast.makeText(context, "ブックマークから削除しました", Toast.LENGTH_SHORT).show()
                    val bkText = view.findViewWithTag<TextView>("bookmark")
                    bkText.text = "BM"
                    bkText.visibility = View.GONE
                    // リスト項目のデータも同期
                    (listView.getItemAtPosition(position) as ListItem).setIsInBookmark(false)
                } else {
                    Toast.makeText(context, "ブックマークへの追加に失敗しました", Toast.LENGTH_SHORT).show()
                }
                // The database is closed on every path that opened it, after the delete if there
                // was one.
                bookmarkDB.close()
            }
            return true
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_search) {
            searchView?.isIconified = false
        } else if (id == R.id.menu_item1) {//先頭へ移動
            // Position 0 is the zero-height header, so this scrolls to the very top.
            listView?.setSelection(0)
        } else if (id == R.id.menu_item2) {//末尾へ移動
            // The header row is position 0, so the last result is at the adapter's count. If the
            // adapter is null this selects position 0.
            listView?.setSelection(mAdapter?.count ?: 0)
        } else if (id == R.id.menu_item3) {
            // 検索履歴全て削除
            showHistryDeleteDialog(this)
        } else if(id == R.id.menu_item_keywords) {

            // Stored so onDestroy can cancel it; choosing the item again replaces the earlier
            // instance.
            mGetKeywordsCoroutine = GetKeywordsCoroutine(this)
            mGetKeywordsCoroutine!!.execute()

        }else if(id == R.id.menu_item_delete_all){

            // Same confirmation dialog as menu_item3, so both items clear the saved search
            // history.
            showHistryDeleteDialog(this)

        }

        // Runs for every item, including unknown ids, and the true result marks the item as
        // handled.
        mDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }

    /**
     * A null date is ignored, so showMore keeps the previous start point.
     */
    fun setStartDate(date: String?) {
        if (date != null) {
            startDate = date
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // The detector sees every touch first, and since its callbacks shown here return false,
        // touches usually still go through the normal dispatch.
        return gestureDetector?.onTouchEvent(e) == true || super.dispatchTouchEvent(e)
    }

    /**
     * Negative ids mark header or footer rows; position greater than 0 narrows that to the footer,
     * which loads more results.
     */
    private fun setOnItemClickListener(listView: ListView?, pActivity: Context) {
        if (listView != null) {
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                if (0 > id) {
                    // フッタータップで続きを読み込む
                    if(0 < position) (pActivity as SearchActivity).showMore()
                } else {
                    val listView = parent as ListView
                    // Rows with a URL open the article; rows without one end the activity and
                    // return their position to the caller.
                    val url = (listView.getItemAtPosition(position) as ListItem).getArticleUrl()

                    if (!TextUtils.isEmpty(url)) {
                        val siteUrl = (listView.getItemAtPosition(position) as ListItem).getmSiteUrl()
                        val title = (listView.getItemAtPosition(position) as ListItem).getTitle() as String
                        val date = (listView.getItemAtPosition(position) as ListItem).getDate() as String
                        val site = (listView.getItemAtPosition(position) as ListItem).getmSiteName()
                        val pref = PreferenceManager.getDefaultSharedPreferences(pActivity)
                        val useDefaultBrowser = pref.getBoolean("browser", false)
                        // 既読にする
                        val historyDB = HistoryDB(pActivity)
                        // Records the article in history synchronously and closes the database
                        // before the row is marked read.
                        historyDB.insert(title, url, date, site, siteUrl)
                        historyDB.close()

                        RssParserCoroutine.setRead(true, pActivity, listView, position, view!!)

                        mHistoryDBcoroutine = HistoryDBCoroutine(pActivity)
                        // url is non-empty here because of the check above, so the !! cannot fail
                        // on this path.
                        mHistoryDBcoroutine!!.execute(url!!, listView.getItemAtPosition(position) as ListItem)
                        // The browser preference chooses between an external ACTION_VIEW intent
                        // and the in-app WebViewActivity, which is started for a result with
                        // request code 0.
                        if (useDefaultBrowser) {
                            val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            pActivity.startActivity(intentBrowser)
                        } else {
                            val intent = Intent((pActivity as SearchActivity).application, WebViewActivity::class.java )
                            intent.putExtra("articleUrl", url)
                            intent.putExtra("siteUrl", siteUrl)
                            intent.putExtra("title", title)
                            pActivity.startActivityForResult(intent, 0)
                        }
                    } else {
                        (pActivity as SearchActivity).intent.putExtra("indexPosition", position)
                        // The position, which counts the header row, is put on this activity's
                        // current intent and returned with RESULT_OK.
                        pActivity.setResult(Activity.RESULT_OK, pActivity.intent)
                        pActivity.finish()
                    }
                }
            }
        }
    }
}
