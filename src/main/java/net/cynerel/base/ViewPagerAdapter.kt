/*
 * Builds one ListView per pager page from a SiteList, with a progress header, an optional spacer
 * header, an RssListAdapter that starts with no items, and an RssParserCoroutine started at once
 * to load the page. Titles, page count and clearAlreadyGet calls go straight to the SiteList.
 * saveState returns null, so the pager restores no page state.
 */
package net.cynerel.base

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import java.util.ArrayList

internal class ViewPagerAdapter(private val context: Context, private val mSiteList: SiteList) :
    PagerAdapter() {
    var listView: ListView? = null
    /**
     * listView and rssParserCoroutine hold only the most recently instantiated page, so jobCancel
     * cancels only that page's loader.
     */
    private var rssParserCoroutine: RssParserCoroutine? = null
    /**
     * Built once per adapter and handed to every page's loader, so all pages share this Intent
     * object.
     */
    val webviewIntent = Intent(context, WebViewActivity::class.java)

    fun getTitle(position: Int): String {
        return mSiteList.getTitle(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mSiteList.getTitle(position)
    }

    fun clearAlreadyGet() {
        mSiteList.clearAlreadyGet()
    }

    fun clearAlreadyGet(position: Int) {
        mSiteList.clearAlreadyGet(position)
    }

    override fun getCount(): Int {
        return mSiteList.count
    }

    /**
     * Returns the ListView itself as the page key; isViewFromObject matches it by equality and
     * destroyItem removes it.
     */
    override fun instantiateItem(pager: ViewGroup, position: Int): Any {
        listView = ListView(context)
        listView!!.setPadding(0, 0, 0, 0)
        listView!!.setFadingEdgeLength(0)
        // With the card resource flag set, row dividers are removed entirely.
        if (context.resources.getBoolean(R.bool.card)) {
            listView!!.setDivider(null)
            listView!!.setDividerHeight(0)
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val oneHand = preferences.getBoolean("oneHand", false)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val progressBar = inflater.inflate(R.layout.progress_bar, null)
        // The 200 px top padding pushes the spinner down; passing false makes the header
        // unselectable, so it is not clickable as a row.
        progressBar.setPadding(0, 200, 0, 0)
        listView!!.addHeaderView(progressBar, null, false)
        // In one-hand mode a blank 400 px TextView is added below the progress header, leaving
        // empty space above the first row.
        if (oneHand) {
            //headerを追加する
            val oneHandHeader = TextView(context)
            oneHandHeader.text = ""
            oneHandHeader.height = 400
            listView!!.addHeaderView(oneHandHeader, null, false)
        }
        listView!!.isNestedScrollingEnabled = true
        // Starts empty; the loader built below receives this adapter.
        val items: List<*> = ArrayList<Any?>()
        Log.d("getSite", mSiteList.getTitle(position))
        // The flag is true only when the page title equals one of the three fixed titles or is
        // empty.
        val adapter = RssListAdapter(
            context,
            items,
            mSiteList.getTitle(position) == "最新記事一覧" || mSiteList.getTitle(position) == "最近の人気記事" || mSiteList.getTitle(
                position
            ) == "特選" || mSiteList.getTitle(position) == ""
        )
        listView!!.adapter = adapter
        (pager as ViewPager).addView(listView)
        // The context is cast to MainActivity, so any other Context throws ClassCastException
        // here.
        rssParserCoroutine = RssParserCoroutine(
            context as MainActivity,
            adapter,
            listView!!,
            pager,
            mSiteList,
            position,
            progressBar,
            webviewIntent
        )
        // Loading starts as soon as a page is built, including off-screen pages the pager creates
        // ahead of time.
        rssParserCoroutine!!.execute()
        return listView!!
    }

    /**
     * Only detaches the view; the page's loader is not cancelled here.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun jobCancel() {
        if (rssParserCoroutine != null) rssParserCoroutine!!.cancel()
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
    }

    /**
     * With no saved state, pages are rebuilt and reloaded through instantiateItem.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
