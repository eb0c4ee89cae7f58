/*
 * Fetches news items of one request type from a JSON endpoint and appends the accepted ones,
 * followed by ad entries, to an RssListAdapter. execute launches one coroutine on the main
 * dispatcher. That coroutine hides the footer, runs the request on the IO dispatcher, then parses
 * the result and shows the footer back on the main thread. The instance's Job is the scope's
 * parent, so cancel ends the work and later launches start already cancelled. The context must be
 * an Activity, and both UI steps return early once it is finishing.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException

class NewSearchCoroutine(
    private val mContext: Context,
    private val mType: String,
    private var mSiteUrl: String,
    private val mAdapter: RssListAdapter,
    private val mUnixTime: Long,
    private val mFooterView: View?
) : CoroutineScope {

    private var job: Job = Job()
    private var okNgSiteList: OkNgSiteList = OkNgSiteList(mContext)
    private val mNgWordsCheck: NgWordsCheck = NgWordsCheck(mContext)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + this.job

    fun cancel() {
        Log.d("coroutine", "NewSearchCoroutine cancel")
        job.cancel()
    }

    fun execute(): Job {
        // A cancel during the request takes effect when withContext returns, so onPostExecute does
        // not run for that result.
        return launch {
            onPreExecute()
            val result = doInBackground()
            onPostExecute(result)
        }
    }

    private fun onPreExecute() {
        val activity = mContext as Activity
        if (activity.isFinishing) return

        mFooterView?.visibility = View.GONE
    }

    private suspend fun doInBackground(): String? = withContext(Dispatchers.IO) {
        // date is sent only when mUnixTime > 0, and url only for type "3". With type "3" and
        // mUnixTime 0 the query becomes "?type=3&url=" plus mSiteUrl, URL-encoded.
        val url = ("http://newsapi.example/2ch/cron/find_android_news.php?type=$mType"
                + (if (mUnixTime > 0) "&date=$mUnixTime" else "")
                + (if (mType == "3") "&url=" + URLEncoder.encode(mSiteUrl, "UTF-8") else ""))
        Log.d("NewSearchCoroutine", java.lang.Long.toString(mUnixTime))
        Log.d("NewSearchCoroutine", mSiteUrl)
        Log.d("NewSearchCoroutine", url)
        MyRequest.request(url, mContext)
    }

    private fun onPostExecute(result: String?) {
        val activity = mContext as Activity
        if (activity.isFinishing) return

        mFooterView?.visibility = View.VISIBLE

        val history = HistoryDB(mContext)
        val bookmarkDB = BookmarkDB(mContext)

        try {
            var url = ""
            // A result that does not parse as a JSON array ends in the JSONException catch below,
            // so no items and no ad entries are added.
            val rssArray = JSONArray(result)
            for (i in 0 until rssArray.length()) {
                val rssObject = rssArray.getJSONObject(i)
                val item = ListItem()
                // Reset per item so a link from the previous entry is not reused for the read and
                // bookmark lookups.
                url = ""

                // A missing articleTitle throws a JSONException that escapes the per-field catches
                // and ends the whole loop, so later items are not read and no ads are added.
                val title = rssObject.getString("articleTitle")
                item.setTitle(title)

                try {
                    url = rssObject.getString("link")
                    item.setArticleUrl(url)
                } catch (e: JSONException) {
                }

                try {
                    // When both link and origLink are present, origLink wins because it is read
                    // second.
                    url = rssObject.getString("origLink")
                    item.setArticleUrl(url)
                } catch (e: JSONException) {
                }

                item.setIsRead(history.isRead(url))
                item.setIsInBookmark(bookmarkDB.isInBookmark(url))

                try {
                    // The date field holds Unix seconds as a string and is multiplied by 1000 for
                    // milliseconds, so "60" becomes 60000 ms, formatted in the default time zone.
                    // A non-numeric value leaves the date unset.
                    val pubDate = java.lang.Long.parseLong(rssObject.getString("date"))
                    val date = Date(pubDate * 1000)
                    val formatDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date)
                    item.setDate(formatDate)
                } catch (e: JSONException) {
                } catch (e: NumberFormatException) {
                }

                try {
                    item.setPubDate(rssObject.getString("pubDate"))
                } catch (e: JSONException) {
                }

                try {
                    item.setSiteName(rssObject.getString("blogTitle"))
                } catch (e: JSONException) {
                }

                try {
                    item.setmPoint(rssObject.getString("point"))
                } catch (e: JSONException) {
                }

                // Titles containing "PR" anywhere are dropped, as are items rejected by the site
                // list or the NG-word check.
                if (title.indexOf("PR") < 0
                    && okNgSiteList.isOk(item.getArticleUrl())
                    && mNgWordsCheck.isOk(title)
                ) {
                    mAdapter.add(item)
                }
            }

            val sp = PreferenceManager.getDefaultSharedPreferences(mContext)
            // Number of ad entries appended after the articles, defaulting to 1; zero or less
            // appends none.
            val adNum = sp.getInt("listAdEndOfList", 1)
            if (mType == "2") {
                //特選は保存した連番を順に使う
                for (i in 0 until adNum) {
                    // The counter is read again on each pass, and apply updates the in-memory
                    // preferences at once, so successive passes get successive numbers. With a
                    // stored 5 the entry is "2000005" and 6 is saved; at 10001 the entry is
                    // "2010001" and the counter restarts at 1.
                    var index = sp.getInt("indexForTokusenZucks", 1)
                    mAdapter.add((2000000 + index).toString())
                    index = if (index > 10000) 0 else index
                    sp.edit()
                        .putInt("indexForTokusenZucks", index + 1)
                        .apply()
                }
            } else {
                //他の記事はランダム
                for (i in 0 until adNum) {
                    val x = RssParserCoroutine.getListAdRandomNumber(mContext)
                    // Negative numbers are skipped, so fewer than adNum entries may be added.
                    if (x >= 0) mAdapter.add(x.toString())
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
