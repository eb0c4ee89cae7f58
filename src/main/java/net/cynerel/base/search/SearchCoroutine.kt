/*
 * Runs one keyword search for a list screen and fills an RssListAdapter with the filtered results.
 * execute launches a coroutine on the main thread that hides the footer, fetches the result string
 * on the IO dispatcher, and then parses it back on the main thread. Each JSON article becomes a
 * ListItem with read and bookmark flags from the local databases. It is added only if it passes
 * the title, site and NG-word checks. mUnixTime, when positive, is sent as a date parameter, and a
 * SearchActivity host gets back the date of the last parsed item.
 */
package net.cynerel.base.search

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.BookmarkDB
import net.cynerel.base.ListItem
import net.cynerel.base.MyRequest
import net.cynerel.base.OkNgSiteList
import net.cynerel.base.RssListAdapter
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException

class SearchCoroutine(
    private val mContext: Context,
    private val mKeyword: String,
    private val mAdapter: RssListAdapter,
    var mUnixTime: Long,
    private val mHeaderView: View,
    private val mFooterView: View?
) : CoroutineScope {
    /**
     * Each instance has its own single Job, and cancel never replaces it, so an execute after
     * cancel starts already cancelled.
     */
    private val mNgWordsCheck = NgWordsCheck(mContext)
    private var okNgSiteList: OkNgSiteList? = null
    private var job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * 非同期処理を実行
     */
    fun execute() = launch {
        // The three steps run in order on Dispatchers.Main, and only doInBackground switches to
        // IO. Cancelling the job while the fetch is suspended skips onPostExecute.
        onPreExecute()
        val result = doInBackground()
        onPostExecute(result)
    }

    /**
     * 処理のキャンセル.
     */
    fun cancel() {
        job.cancel()
    }

    /**
     * 検索結果の取得
     */
    private suspend fun doInBackground(): String = withContext(Dispatchers.IO) {
        // The keyword is percent-encoded twice, so "a b" becomes "a+b" and then "a%2Bb".
        var keyword = ""
        try {
            keyword = URLEncoder.encode(mKeyword, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // If the second pass fails, the request is sent with an empty keyword.
            keyword = ""
        }

        var url = "http://news-search.example/2ch/cron/find_android_news.php?type=31&keyword=" + keyword
        if (mUnixTime > 0) {
            url += "&date=$mUnixTime"
        }
        MyRequest.request(url, mContext)
    }

    /**
     * onPreExecute: ダウンロード前にフッタを非表示にする
     */
    private fun onPreExecute() {
        // mContext must be an Activity, or this cast throws.
        if (!(mContext as Activity).isFinishing && mFooterView != null) {
            mFooterView.visibility = View.GONE
        }
    }

    /**
     * result: 検索結果
     */
    private fun onPostExecute(result: String?) {
        if (!(mContext as Activity).isFinishing) {
            okNgSiteList = OkNgSiteList(mContext)
            val historyDB = HistoryDB(mContext)
            val bookmarkDB = BookmarkDB(mContext)

            var item: ListItem? = null
            var url = ""
            try {
                // A missing articleTitle on any element throws here and ends the loop. Items
                // already added stay in the adapter.
                val array = JSONArray(result)
                val length = array.length()

                for (i in 0 until length) {
                    val jsonObj = array.getJSONObject(i)
                    item = ListItem()
                    // url is reset for each article, so an item with neither link field is looked
                    // up in history and bookmarks under "".
                    url = ""

                    val title = jsonObj.getString("articleTitle")
                    item.title = title
                    try {
                        url = jsonObj.getString("link")
                        item.articleUrl = url
                    } catch (je: JSONException) {
                    }

                    try {
                        // When both "origLink" and "link" are present, "origLink" wins. url
                        // holds the chosen link for the history and bookmark lookups below.
                        url = jsonObj.getString("origLink")
                        item.articleUrl = url
                    } catch (je: JSONException) {
                    }

                    item.setIsRead(historyDB.isRead(url))
                    item.setIsInBookmark(bookmarkDB.isInBookmark(url))

                    try {
                        // The date field holds seconds, so it is multiplied by 1000 to get
                        // milliseconds. A non-numeric value leaves item.date unset.
                        val dt = jsonObj.getString("date").toLong() * 1000
                        item.date =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(dt))
                    } catch (je: JSONException) {
                    } catch (ne: NumberFormatException) {
                    }

                    try {
                        val articleDate = jsonObj.getString("pubDate")
                        item.pubDate = articleDate
                    } catch (je: JSONException) {
                    }

                    try {
                        val siteName = jsonObj.getString("blogTitle")
                        item.setSiteName(siteName)
                    } catch (je: JSONException) {
                    }

                    try {
                        val point = jsonObj.getString("point")
                        item.setmPoint(point)
                    } catch (je: JSONException) {
                    }

                    // A title containing "PR" is dropped. An article is kept only if okNgSiteList
                    // returns true for its URL and the NG-word check passes.
                    if (title.indexOf("PR") < 0 && okNgSiteList?.isOk(item.articleUrl) == true && mNgWordsCheck.isOk(
                            title
                        )
                    ) {
                        mAdapter.add(item)
                    }
                }
            } catch (je: JSONException) {
                je.printStackTrace()
            } finally {
                historyDB.close()
                bookmarkDB.close()
                if (mContext is SearchActivity) {
                    // item is the last article parsed, even one the filter dropped or one cut
                    // short by an exception. startDate is "" when the array is empty or
                    // unreadable.
                    val startDate = (item?.date ?: "") as String
                    mContext.startDate = startDate
                }
            }

            if (mFooterView != null) {
                mFooterView.visibility = View.VISIBLE
                // The header height is set to 400 only on the first page (mUnixTime <= 0) and only
                // when the "oneHand" preference is on.
                if (mUnixTime <= 0 && PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("oneHand", false)
                ) {
                    (mHeaderView as TextView).height = 400
                }
            }
        }
    }
}
