/*
 * Fills one page's ListView with RSS article items held by a SiteList, after waiting briefly on a
 * background thread for that page's items to be fetched. execute() runs a main-thread coroutine
 * that reads the items on the IO dispatcher. Back on the main thread it removes the progress
 * header, adds items and optional ad rows to the adapter, adds a footer, and sets tap, long-press
 * and scroll listeners. Scrolling to the end or tapping the footer asks a NewSearchCoroutine for
 * older items, keyed by the date of the last article row. cancel() stops this coroutine and the
 * latest history and search coroutines it started.
 */
package net.cynerel.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.preference.PreferenceManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.history.HistoryDBCoroutine

/**
 * Bound to one page through mViewPagerAdapterPosition, which every SiteList lookup uses (items,
 * fetched flag, title, URL, scroll position). The scope runs on the main dispatcher, so
 * onPostExecute works on views directly.
 */
class RssParserCoroutine(
    private val mActivity: MainActivity,
    private val mAdapter: RssListAdapter,
    private val mListView: ListView,
    private val mPager: View?,

    private val mSiteList: SiteList,
    private val mViewPagerAdapterPosition: Int,
    private val mProgressView: View,
    private val webviewIntent: Intent
) : CoroutineScope {
    /**
     * Parent of every coroutine launched through this scope. Once cancel() has cancelled it,
     * execute() on the same instance starts inside an already cancelled scope, and its body does
     * not run.
     */
    private var job: Job = Job()
    /**
     * Date string of the last article row used for a read-more request, and null before the first
     * one. A tap resets it to an empty string so the tapped request is never skipped. Automatic
     * scroll triggers that see the same date are skipped.
     */
    private var readMoreDate: String? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Set only when the page has items. Its visibility gates automatic read-more in onScroll, and
     * the same view is handed to each NewSearchCoroutine.
     */
    private var mFooterTextView: TextView? = null
    /**
     * These hold only the most recently started coroutine of each kind, so cancel() reaches that
     * one. Each new instance replaces the previous reference.
     */
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    private var mNewSearchCoroutine: NewSearchCoroutine? = null

    /**
     * Safe calls skip the history and search coroutines when none has been started yet.
     */
    fun cancel() {
        Log.d("coroutine", "RssRarserCoroutine cancel")
        job.cancel()
        mHistoryDBcoroutine?.cancel()
        mNewSearchCoroutine?.cancel()
    }

    /**
     * Returns the launched Job so a caller can wait on or cancel this run. The three steps run in
     * order, and doInBackground suspends the coroutine while an IO thread polls.
     */
    fun execute(): Job {
        return launch {
            onPreExecute()
            val result = doInBackground()
            onPostExecute(result)
        }
    }

    private fun onPreExecute() {
    }

    /**
     * Polls the SiteList for this page. It reads the list and stops once the page is marked
     * fetched; otherwise it sleeps 100 ms, for at most three reads and three sleeps (about 300
     * ms). The last list read is returned even if the page never became fetched, and null if the
     * first read throws. Thread.sleep blocks only an IO worker, not the main thread.
     */
    private suspend fun doInBackground(): ArrayList<ListItem>? = withContext(Dispatchers.IO) {
        var list: ArrayList<ListItem>? = null
        // 取得済みになるまで少し待つ（最大3回）
        var i = 0
        try {
            while (true) {
                list = mSiteList.getListItemArray(mViewPagerAdapterPosition)
                if (mSiteList.isAlreadyGet(mViewPagerAdapterPosition)) break
                Thread.sleep(100)
                if (++i >= 3) break
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        list
    }

    /**
     * Skips all view work once the activity is finishing. The empty check uses the SiteList size
     * rather than result, so an empty page takes the placeholder branch even when result is null.
     */
    private fun onPostExecute(result: ArrayList<ListItem>?) {
        try {
            if (!mActivity.isFinishing) {
                // Removes the loading row in both the empty and the filled outcome.
                mListView.removeHeaderView(mProgressView)
                // Empty page: shows one placeholder item stamped with the current time in the
                // pattern readMore parses, plus a footer whose tap reloads through the activity.
                // It returns early, so no tap, long-press, scroll or read-more handling is set up
                // for this list.
                if (0 == mSiteList.getListItemArraySize(mViewPagerAdapterPosition)) {
                    val item = ListItem()
                    item.title = mActivity.getString(R.string.noItem)
                    val date = Date()
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    item.date = simpleDateFormat.format(date)
                    val footerView = TextView(mActivity)
                    footerView.text =
                        """
                        ここをタップすると再読み込みします。
                        何度試しても駄目な時は、メニューから「${mActivity.resources.getString(R.string.check_site_list)}」を試してください。
                        """.trimIndent()
                    footerView.gravity = Gravity.LEFT
                    footerView.textSize = 15.0f
                    val linearLayout = LinearLayout(mActivity)
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParams.setMargins(20, 20, 20, 20)
                    linearLayout.addView(footerView, layoutParams)
                    mListView.addFooterView(linearLayout, null, true)
                    footerView.setOnClickListener { mActivity.reload() }
                    mAdapter.add(item)
                    // The adapter is set after the footer is added, and then the page's saved
                    // scroll index is restored.
                    mListView.setAdapter(mAdapter)
                    mListView.setSelection(mSiteList.getScrollPosition(mViewPagerAdapterPosition))
                    return
                }
                // リストを設定
                addItemToAdapter(result)

                // フッター
                val layoutInflater =
                    mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The footer text is forced visible, which arms the automatic read-more check in
                // onScroll.
                val footerView = layoutInflater.inflate(R.layout.footer, null)
                mFooterTextView = footerView.findViewById(R.id.footer_text)
                mFooterTextView!!.visibility = View.VISIBLE
                // The footer is added as selectable, so a tap on it reaches the item click
                // listener with a negative id and triggers readMore.
                mListView.addFooterView(footerView, null, true)

                // 記事長押し時
                setOnItemLongClickListener(mListView, mSiteList, mViewPagerAdapterPosition, mActivity)
                // 記事タップ
                mListView.onItemClickListener = OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                    if (id < 0) {
                        // もっと見る
                        if (position > 0) readMore(position, true)
                        // The list's header/footer wrapper reports id -1 for header and footer
                        // rows, so this branch handles the footer tap. Position 0 is excluded
                        // because readMore scans the rows before the given position.
                        return@OnItemClickListener
                    }
                    val listView = parent as ListView
                    // Ad rows were added as strings, so a tap on one does nothing in this handler.
                    if (listView.getItemAtPosition(position) is ListItem) {
                        val articleUrl = (listView.getItemAtPosition(position) as ListItem).articleUrl
                        val siteUrl = (listView.getItemAtPosition(position) as ListItem).getmSiteUrl()
                        val title = (listView.getItemAtPosition(position) as ListItem).title as String
                        // Items without their own site name take the page title, as the long-press
                        // bookmark does; the history row is written from the item too.
                        if (TextUtils.isEmpty((listView.getItemAtPosition(position) as ListItem).getmSiteName())) {
                            (listView.getItemAtPosition(position) as ListItem).setSiteName(mSiteList.getTitle(mViewPagerAdapterPosition))
                        }
                        val siteName = (listView.getItemAtPosition(position) as ListItem).getmSiteName()
                        val articleDate = (listView.getItemAtPosition(position) as ListItem).date as String
                        // Preferences are read on every tap, so a changed browser setting takes
                        // effect without rebuilding the list.
                        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
                        val useBrowser =
                            preferences.getBoolean("browser", false) // ブラウザで開く

                        // 記事を開く
                        if (OkNgSiteList.isAdLink(articleUrl)) {
                            // 広告はブラウザで開く
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl))
                            // Ad links always go to an external app, whatever the browser setting
                            // says.
                            mActivity.startActivity(intent)
                        } else if (useBrowser) {
                            // ブラウザで開く
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl))
                            // A missing handler app on this path shows a toast instead of opening
                            // the link.
                            try {
                                mActivity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(
                                    mActivity,
                                    "エラー：アプリが見つかりませんでした",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // インテントに値をセット
                            webviewIntent.putExtra("articleUrl", articleUrl)
                            // The extras go on the same Intent at each tap and overwrite the
                            // previous article's values. The in-app viewer is then started with
                            // request code 0.
                            webviewIntent.putExtra("siteUrl", siteUrl)
                            webviewIntent.putExtra("title", title)
                            webviewIntent.putExtra("siteTitle", siteName)
                            webviewIntent.putExtra("articleDate", articleDate)
                            // 移動
                            mActivity.startActivityForResult(webviewIntent, 0)
                        }

                        // 文字色を変える
                        setRead(true, mActivity, listView, position, view)

                        // 履歴に追加
                        mHistoryDBcoroutine = HistoryDBCoroutine(mActivity)
                        // Runs after the article is opened, with the same ListItem whose site name
                        // may have been filled in above. The reference is kept so cancel() can
                        // stop it.
                        mHistoryDBcoroutine!!.execute(articleUrl, listView.getItemAtPosition(position) as ListItem)
                    }
                }
                // 記事のインデックスを記憶
                mListView.setSelection(mSiteList.getScrollPosition(mViewPagerAdapterPosition))
                // スクロール
                mListView.setOnScrollListener(object : OnScrollListener {
                    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
                    // Called again and again while the list scrolls. Each call saves the first
                    // visible index and may call readMore, which drops repeats by comparing dates.
                    // The end test counts the footer: with 25 article rows, totalItemCount is 26
                    // and the footer is row 25, so readMore starts scanning at row 24. The
                    // autoReadMore setting defaults to true.
                    override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int
                    ) {
                        // 記事のインデックスを記憶
                        mSiteList.setScrollPosition(
                            mViewPagerAdapterPosition,
                            firstVisibleItem
                        )
                        // 最後までスクロールしたら「もっとよみこむ」
                        if (mFooterTextView!!.visibility == View.VISIBLE &&
                            totalItemCount == firstVisibleItem + visibleItemCount &&
                            PreferenceManager.getDefaultSharedPreferences(mActivity)
                                .getBoolean("autoReadMore", true)
                        ) {
                            // 自動で「もっと見る」を呼ぶ
                            readMore(totalItemCount - 1, false)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // A failure while building the list is only logged, and the list stays as far as it
            // got.
            e.printStackTrace()
        }
    }

    /**
     * Walks back from the row before position, skipping ad rows and anything else that is not a
     * ListItem, and uses the first article it finds. If the walk passes row 0 the date is empty
     * and nothing is requested. The return after the try ends the loop after that first article,
     * so only a skipped row makes it repeat.
     */
    private fun readMore(position: Int, clicked: Boolean) {
        var listItem: ListItem?
        var date: String
        if (clicked) {
            readMoreDate = ""
        }

        // リストの最後の項目から逆順に探していく
        var i = 1
        while (true) {
            try {
                if (position - i >= 0) {
                    val obj = mListView.getItemAtPosition(position - i)
                    i++
                    if (obj == null || obj !is ListItem) {
                        continue
                    }
                    listItem = obj
                } else {
                    listItem = null
                }
                date = if (listItem != null) {
                    listItem.date as String
                } else {
                    ""
                }
                // 同じ日付だったらスルーする
                if (!TextUtils.isEmpty(date)) {
                    // readMoreDate is updated before parsing. A date that then fails to parse is
                    // not tried again by later scroll callbacks.
                    if (readMoreDate == null || readMoreDate != date) {
                        readMoreDate = date
                        // 日付を変換
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        val d = simpleDateFormat.parse(date)
                        var time = d?.time ?: 1 * 1000L
                        // 「最新記事一覧」のカテゴリはアプリ別に対応
                        var category = "0"
                        var url = ""
                        if (mSiteList.getTitle(mViewPagerAdapterPosition) == "最新記事一覧") { // 最新記事一覧
                            if (mActivity.packageName == "net.cynerel.matome.baseball") {
                                category = "baseball"
                            } else if (mActivity.packageName == "jp.gr.java_conf.se.matome.soccer") {
                                category = "soccer"
                            } else if (mActivity.packageName == "net.cynerel.matome.body") {
                                category = "body"
                            }
                        } else if (mSiteList.getTitle(mViewPagerAdapterPosition) == "最近の人気記事") { // 人気
                            category = "1"
                        } else if (mSiteList.getTitle(mViewPagerAdapterPosition) == "特選") { // 特選
                            category = "2"
                        } else { // キーワード検索
                            category = "3"
                            url = mSiteList.getUrl(mViewPagerAdapterPosition)
                        }
                        // Each request replaces the stored search coroutine. It receives the same
                        // adapter and footer text view this list uses.
                        mNewSearchCoroutine = NewSearchCoroutine(
                            mActivity,
                            category,
                            url,
                            mAdapter,
                            time / 1000,
                            mFooterTextView
                        )
                        mNewSearchCoroutine!!.execute()
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return
        }
    }

    /**
     * Copies data into the adapter in order. Ad rows go in only when the two ratio settings add up
     * to more than zero, numOfStart exceeds timeToNative, and a roll of 1 to 100 is at most
     * nativePercentage. Both numOfStart and timeToNative default to 1, so no ads appear until
     * numOfStart is stored above timeToNative. Both branches dereference data with !!.
     */
    fun addItemToAdapter(data: ArrayList<ListItem>?) {
        // 広告追加
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val numOfStart = preferences.getInt("numOfStart", 1)
        val timeToNative = preferences.getInt("timeToNative", 1)
        val listA8Ratio = preferences.getInt("listA8Ratio", 100)
        val listNendRatio = preferences.getInt("listNendRatio", 100)
        val listAdFirstPosition = preferences.getInt("listAdFirstPosition", 20)
        val listAdFirstRandom = preferences.getInt("listAdFirstRandom", 0)
        val listAdRandom = preferences.getInt("listAdRandom", 5)
        val listAdInterval = preferences.getInt("listAdInterval", 1000)
        val listAdEndOfList = preferences.getInt("listAdEndOfList", 1)
        val nativePercentage = preferences.getInt("nativePercentage", 100)
        // Floor of a value in [0, 100) plus one gives 1 to 100. So nativePercentage 100 always
        // passes and 0 never does.
        val randomNumber = Math.floor(100.0 * Math.random()).toInt() + 1
        if (listA8Ratio + listNendRatio > 0 && numOfStart > timeToNative && nativePercentage >= randomNumber) {
            // The first ad is due at listAdFirstPosition plus 0 to listAdFirstRandom-1, and each
            // later one comes listAdInterval plus 0 to listAdRandom-1 after the last. With the
            // defaults 20, 0, 1000, 5 and 30 items, one ad goes before item 20. The next is due at
            // 1020 to 1024 and is never reached, then one end-of-list ad is added.
            var nextAdCount = listAdFirstPosition + Math.floor(
                Math.random() * listAdFirstRandom
            ).toInt()
            val total = data!!.size
            for (j in 0 until total) {
                // 一定間隔（random以内でずらす）でnativeを表示
                if (j == nextAdCount) {
                    // A result of -1 skips the ad and leaves nextAdCount unchanged. Since j has
                    // already moved past that index, no further mid-list ads appear in this batch.
                    val listAdRandomNo = getListAdRandomNumber(mActivity)
                    if (listAdRandomNo >= 0) {
                        // The ad row holds the number as a string, which is how the tap and
                        // long-press handlers tell it apart from ListItem rows.
                        mAdapter.add(listAdRandomNo.toString())
                        nextAdCount = j + listAdInterval + Math.floor(
                            Math.random() * listAdRandom
                        ).toInt()
                    }
                }
                val item = data[j]
                mAdapter.add(item)
            }
            // 最後に表示
            for (i in 0 until listAdEndOfList) {
                val listAdRandomNo = getListAdRandomNumber(mActivity)
                if (listAdRandomNo >= 0) {
                    mAdapter.add(listAdRandomNo.toString())
                }
            }
        } else {
            // 広告なし
            val total = data!!.size
            for (j in 0 until total) {
                val item = data[j]
                mAdapter.add(item)
            }
        }
    }

    companion object {

        /**
         * Sets the row's label tagged "read" and the item's read flag together, so the view and
         * position must point to the same row. One TypedValue is reused for four theme attributes;
         * each color is copied out before the next resolve overwrites it.
         */
        @JvmStatic
        fun setRead(
            read: Boolean,
            context: Context,
            listView: ListView,
            position: Int,
            view: View
        ) {
            val readTextView = view.findViewWithTag<TextView>("read") // タグの場合
            val value = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(R.attr.readBackground, value, true)
            @ColorInt val readBackground = value.data
            theme.resolveAttribute(R.attr.readTextColor, value, true)
            @ColorInt val readTextColor = value.data
            theme.resolveAttribute(R.attr.notReadBackground, value, true)
            @ColorInt val notReadBackground = value.data
            theme.resolveAttribute(R.attr.notReadTextColor, value, true)
            @ColorInt val notReadTextColor = value.data
            if (read) {
                readTextView.text = "既読"
                readTextView.setBackgroundColor(readBackground)
                readTextView.setTextColor(readTextColor)
                (listView.getItemAtPosition(position) as ListItem).setIsRead(true)
            } else {
                readTextView.text = "未読"
                readTextView.setBackgroundColor(notReadBackground)
                readTextView.setTextColor(notReadTextColor)
                (listView.getItemAtPosition(position) as ListItem).setIsRead(false)
            }
        }

        @JvmStatic
        fun getListAdRandomNumber(context: Context?): Int {
            if (context == null) return 0
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val listA8Ratio = preferences.getInt("listA8Ratio", 10)
            val listNendRatio = preferences.getInt("listNendRatio", 10)
            val total = listA8Ratio + listNendRatio
            if (total <= 0) return -1
            return Random().nextInt(total) // 0以上
        }

        /**
         * Long press toggles a bookmark on article rows. Header and footer rows (id -1) consume
         * the press and do nothing. When the setting is off, or the row is not a ListItem, the
         * press returns false and is not consumed. A null pActivity counts as bookmarking turned
         * on. The site name falls back to the page title, as in the tap handler.
         */
        fun setOnItemLongClickListener(
            pListView: ListView,
            pSiteList: SiteList,
            pViewPagerAdapterPosition: Int,
            pActivity: Context?
        ) {
            pListView.setOnItemLongClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                if (id < 0) {
                    // もっと見る
                    return@setOnItemLongClickListener true
                }
                val longClickBookmark = pActivity == null || PreferenceManager.getDefaultSharedPreferences(
                    pActivity
                ).getBoolean("longClickBookmark", true)
                // Ad rows are not articles, so their long press falls through.
                if (longClickBookmark && parent.getItemAtPosition(position) is ListItem) {
                    // 長押しでブックマークに追加
                    val listView = parent as ListView
                    val articleUrl = (listView.getItemAtPosition(position) as ListItem).articleUrl
                    val title = (listView.getItemAtPosition(position) as ListItem).title as String
                    val articleDate = (listView.getItemAtPosition(position) as ListItem).date as String
                    val itemSiteName = (listView.getItemAtPosition(position) as ListItem).getmSiteName()
                    val siteName = if (TextUtils.isEmpty(itemSiteName)) {
                        pSiteList.getTitle(pViewPagerAdapterPosition)
                    } else {
                        itemSiteName
                    }
                    // DBに追加
                    val bookmarkDB = BookmarkDB(pActivity)
                    // The insert result picks the branch: a positive value adds the bookmark, -2
                    // deletes the entry by article URL, and anything else shows a failure toast.
                    // The row's "bookmark" label and the item's flag are updated to match. The
                    // database is closed in every branch before the press is consumed.
                    val ret =
                        bookmarkDB.insert(title, articleUrl, articleDate, siteName, "")
                    if (ret > 0) { // 最初の追加
                        Toast.makeText(
                            pActivity,
                            "ブックマークに追加しました",
                            Toast.LENGTH_SHORT
                        ).show()
                        val bookmarkTextView = view.findViewWithTag<TextView>("bookmark")
                        bookmarkTextView.text = "BM"
                        bookmarkTextView.visibility = View.VISIBLE
                        (listView.getItemAtPosition(position) as ListItem).setIsInBookmark(true)
                    } else if (ret == -2L) { // 削除
                        bookmarkDB.delete(articleUrl)
                        Toast.makeText(
                            pActivity,
                            "ブックマークから削除しました",
                            Toast.LENGTH_SHORT
                        ).show()
                        val bookmarkTextView = view.findViewWithTag<TextView>("bookmark")
                        bookmarkTextView.text = "BM"
                        bookmarkTextView.visibility = View.GONE
                        (listView.getItemAtPosition(position) as ListItem).setIsInBookmark(false)
                    } else { // -1などDBへの追加失敗
                        Toast.makeText(
                            pActivity,
                            "ブックマークへの追加に失敗しました",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    bookmarkDB.close()
                    return@setOnItemLongClickListener true
                }
                false
            }
        }
    }
}
