/*
 * Builds the in-memory list of visible sites from the SitesDB table and answers per-position
 * questions about each site's title, addresses, scroll offset and fetch state. On the first run,
 * or whenever the query finds no visible rows, it reseeds the table with fixed entries and starts
 * a GetCsvCoroutine. A SiteList built on that path keeps an empty list, because only fromDB fills
 * sitesArray. Callers index sites by position, so positions stay valid only for one instance. The
 * companion's setThreeSpecialToCsv is also callable without an instance.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.Context

import androidx.preference.PreferenceManager

class SiteList(private val mContext: Context) {
    /**
     * Filled only by fromDB during construction; nothing in this class adds or removes entries
     * afterwards, so count is fixed for the life of the instance.
     */
    private val sitesArray = ArrayList<Site>()
    /**
     * Holds only the most recently started CSV job, so jobCancel can cancel at most that one.
     */
    private var mGetCsvCoroutine: GetCsvCoroutine? = null

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // The flag is absent on a fresh install, so the default false sends the first construction
        // down the seeding path.
        if (!prefs.getBoolean("isReadDefaultCsv",false)) {
            // Seeding runs synchronously before the job starts, so the table already holds the
            // fixed rows when the job begins.
            setThreeSpecialToCsv(mContext)
            mGetCsvCoroutine = GetCsvCoroutine(mContext, true)
            mGetCsvCoroutine!!.execute("both")
            // The flag is saved as soon as the job starts, not when it finishes, so the next
            // SiteList reads the database even if this job was cancelled.
            val editor = prefs.edit()
            editor.putBoolean("isReadDefaultCsv", true)
            editor.apply()
        } else {
            fromDB()
        }
    }

    /**
     * Loads rows whose show column is not "0", ordered by users_order ascending and then point
     * descending. For example, rows (users_order 1, point 10) and (1, 50) come out with the
     * point-50 row first.
     */
    private fun fromDB() {
        val db = SitesDB(mContext)
        val c = db.query(
                null,
                "show <> ?",
                arrayOf("0") ,
                "users_order, point desc",
                null)
        // moveToFirst can still fail after a positive count, in which case nothing is added but
        // the cursor is still closed.
        if (c.count > 0) {
            if (c.moveToFirst()) {
                do {
                    sitesArray.add(Site(
                            mContext,
                            c.getString(c.getColumnIndex("title")),
                            c.getString(c.getColumnIndex("rss_address")),
                            c.getString(c.getColumnIndex("site_address")) ))
                } while (c.moveToNext())
            }
            c.close()
        } else {
            // No visible rows leaves the list empty, so the table is reseeded and a fresh CSV job
            // starts, as on a first run.
            c.close()
            // CSV から読み込み
            setThreeSpecialToCsv(mContext)
            mGetCsvCoroutine = GetCsvCoroutine(mContext, true)
            mGetCsvCoroutine!!.execute("both")
        }
        // Runs on both branches, after the cursor has been closed.
        db.close()
    }

    /**
     * On OK it starts a job in "check" mode without calling setThreeSpecialToCsv, so existing rows
     * are not wiped first. Cancel only dismisses the dialog.
     */
    fun showDialogGetNewSiteList() {
        val alertDialogBuilder = AlertDialog.Builder(mContext)
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("確認")

        alertDialogBuilder.setMessage(
"サイトリストを更新します。新しいサイトを追加し休眠サイトを削除します。非表示設定や順番は保持されます。")
        alertDialogBuilder.setPositiveButton("OK"
            ) { _, _ ->
                mGetCsvCoroutine = GetCsvCoroutine(mContext, true)
                mGetCsvCoroutine!!.execute("check")
        }
        alertDialogBuilder.setNegativeButton("Cancel"
        ) { _, _ ->
            return@setNegativeButton
        }
        alertDialogBuilder.show()
    }

    /**
     * Unlike isAlreadyGet and the other guarded getters, these accessors throw
     * IndexOutOfBoundsException for a position outside 0 until count.
     */
    fun getSite(position: Int): Site {
        return sitesArray[position]
    }

    fun getTitle(position: Int): String {
        return sitesArray[position].mTitle
    }

    fun getRssAddress(position: Int): String {
        return sitesArray[position].mRssFeedUrl
    }

    fun getUrl(position: Int): String {
        return sitesArray[position].mSiteUrl
    }

    fun setUrl(position: Int, url: String) {
        sitesArray[position].mSiteUrl = url
    }

    /**
     * Matches the valid range for the unguarded accessors below: 0 until count.
     */
    val count: Int
        get() = sitesArray.size

    /**
     * With the "oneHand" preference on, a stored offset of 0 is returned as 1; any other value,
     * such as 5, passes through unchanged.
     */
    fun getScrollPosition(position: Int): Int {
        val s = sitesArray[position].mScrollPosition
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        return if (prefs.getBoolean("oneHand",false) && s == 0) 1 else s
    }

    fun setScrollPosition(position: Int, scrollPosition: Int) {
        sitesArray[position].mScrollPosition = scrollPosition
    }

    /**
     * Resets both fetch flags and empties the cached items for one site, so the next isAlreadyGet
     * check for it returns false.
     */
    fun clearAlreadyGet(position: Int) {
        sitesArray[position].isAlreadyGet = false
        sitesArray[position].mIsGetStarted = false
        sitesArray[position].clearListItemArray()
    }

    /**
     * Does the same reset for every site in the list.
     */
    fun clearAlreadyGet() {
        val size = sitesArray.size
        for (i in 0 until size) {
            sitesArray[i].isAlreadyGet = false
            sitesArray[i].mIsGetStarted = false
            sitesArray[i].clearListItemArray()
        }
    }

    /**
     * An out-of-range position reports true, so a caller that fetches only when this is false does
     * nothing for it.
     */
    fun isAlreadyGet(position: Int): Boolean {
        if (position>= 0 && position < sitesArray.size) {
            return sitesArray[position].isAlreadyGet
        } else {
            return true
        }
    }

    /**
     * Out of range also reports true, the same convention as isAlreadyGet.
     */
    fun ismIsGetStarted(position: Int): Boolean {
        return if (position>= 0 && position < sitesArray.size) {
            sitesArray[position].mIsGetStarted
        } else {
            true
        }
    }

    /**
     * Returns null for an out-of-range position, so callers must handle null as well as an empty
     * list.
     */
    fun getListItemArray(position: Int): ArrayList<ListItem>? {
        return if (position>= 0 && position < sitesArray.size) {
            sitesArray[position].getListItemArray()
        } else {
            null
        }
    }

    /**
     * Out of range reports 0 items rather than throwing.
     */
    fun getListItemArraySize(position: Int): Int {
        if (position>= 0 && position < sitesArray.size) {
            return sitesArray[position].listItemArraySize
        } else {
            return 0
        }
    }

    fun jobCancel() {
        mGetCsvCoroutine?.cancel()
    }

    companion object {
        /**
         * Deletes every row, then inserts fixed seed rows chosen by the package name: three rows
         * for two of the branches and one row for the others. A null context has a null
         * packageName, so it takes the final three-row branch. Each branch closes the database
         * itself.
         */
        fun setThreeSpecialToCsv(pContext: Context?) {
            val db = SitesDB(pContext)
            // Because every existing row is removed first, users_order and show values saved in
            // the table are lost when this runs.
            db.deleteAll()
            if (pContext?.packageName == "jp.gr.java_conf.se.matome.dqnplus") {
                db.insert(
                    "最新記事一覧",
                    "http://feeds.example/2ch/2ch_matome_time_rss",
                    "http://feeds.example/2ch/2ch_matome_time_rss_4th.json",
                    "50000",
                    ""
                )
                db.insert(
                    "最近の人気記事",
                    "http://feeds.example/2ch/2ch_matome_popularity_rss",
                    "http://feeds.example/2ch/2ch_matome_popularity_rss.json",
                    "40000",
                    "",
                    0
                )
                db.insert(
                    "特選",
                    "http://feeds.example/2ch/2ch_matome_hatena_rss",
                    "http://feeds.example/2ch/2ch_matome_hatena_rss.json",
                    "30000",
                    "",
                    0
                )
                db.close()
            } else if (pContext?.packageName == "jp.gr.java_conf.se.matome.soccer") {
                db.insert(
                    "最新記事一覧",
                    "http://www.feeds.example/2ch/2ch_matome_time_rss",
                    "http://www.feeds.example/2ch/2ch_matome_soccer_rss.json",
                    "50000",
                    ""
                )
                db.close()
            } else if (pContext?.packageName == "net.cynerel.matome.baseball") {
                db.insert(
                    "最新記事一覧",
                    "http://www.feeds.example/2ch/2ch_matome_time_rss",
                    "http://www.feeds.example/2ch/2ch_matome_baseball_rss.json",
                    "50000",
                    ""
                )
                db.close()
            } else if (pContext?.packageName == "net.cynerel.matome.body") {
                db.insert(
                    "最新記事一覧",
                    "http://www.feeds.example/2ch/2ch_matome_time_rss",
                    "http://www.feeds.example/2ch/2ch_matome_body_rss.json",
                    "50000",
                    ""
                )
                db.close()
            } else {
                db.insert(
                    "最新記事一覧",
                    "http://feeds.example/2ch/2ch_matome_time_rss",
                    "http://feeds.example/2ch/2ch_matome_time_rss_4th.json",
                    "50000",
                    ""
                )
                db.insert(
                    "最近の人気記事",
                    "http://feeds.example/2ch/2ch_matome_popularity_rss",
                    "http://feeds.example/2ch/2ch_matome_popularity_rss.json",
                    "40000",
                    ""
                )
                db.insert(
                    "特選",
                    "http://feeds.example/2ch/2ch_matome_hatena_rss",
                    "http://feeds.example/2ch/2ch_matome_hatena_rss.json",
                    "30000",
                    "",
                    0
                )
                db.close()
            }
        }
    }

}
