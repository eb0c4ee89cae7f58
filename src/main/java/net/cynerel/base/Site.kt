/*
 * Holds one feed's items, fetched at most once per instance the first time the content getter or
 * getListItemArray is used. The feed URL picks the parser: a .json suffix goes to parseJson and
 * anything else to parseXml. Both parsers append filtered ListItems to the same list and set read
 * and bookmark flags from HistoryDB and BookmarkDB. mIsGetStarted guards the fetch, while
 * isAlreadyGet only marks that the attempt finished, whether or not it succeeded.
 */
package net.cynerel.base

import android.content.Context
import android.util.Xml
import java.io.IOException
import java.io.StringReader
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class Site(
    private val mContext: Context,
    val mTitle: String,
    rssFeedUrl: String,
    siteUrl: String
) {
    var mRssFeedUrl: String = rssFeedUrl.replace("www.newsapi.example", "newsapi.example")
    var mSiteUrl: String = siteUrl

    var isAlreadyGet = false

    var mIsGetStarted = false

    private var listItemArray: ArrayList<ListItem> = ArrayList()
    private val mNgWordsCheck: NgWordsCheck = NgWordsCheck(mContext)

    /**
     * Created anew on each parseJson call; parseXml does not use it.
     */
    var okNgSiteList: OkNgSiteList? = null

    var mScrollPosition: Int = 0

    val listItemArraySize: Int
        get() = listItemArray.size

    /**
     * Reading this property performs the fetch; the request and the parsing run synchronously on
     * the calling thread.
     */
    val content: Unit
        get() {
            if (!mIsGetStarted) {
                try {
                    // Set before the request so that a later read, even after a failure, never
                    // fetches again.
                    mIsGetStarted = true
                    val response = MyRequest.request(mRssFeedUrl, mContext)

                    if (mRssFeedUrl.endsWith(".json")) {
                        parseJson(response!!)
                    } else {
                        parseXml(response)
                    }
                    isAlreadyGet = true
                } catch (e: Exception) {
                    // Set on failure too, so it means only that the attempt is over, not that
                    // items exist.
                    isAlreadyGet = true
                    e.printStackTrace()
                }
            }
        }

    fun getListItemArray(): ArrayList<ListItem> {
        // Triggers the one-time fetch on first use, then returns the live list, so later clears or
        // additions are visible to the caller.
        content
        return listItemArray
    }

    fun getListItem(position: Int): ListItem {
        // Does not trigger the fetch; a position outside the current size throws
        // IndexOutOfBoundsException.
        return listItemArray[position]
    }

    fun clearListItemArray() {
        // mIsGetStarted stays true, so a later getListItemArray does not refill the list.
        listItemArray.clear()
    }

    private fun parseJson(data: String) {
        val history = HistoryDB(mContext)
        val bookmarkDB = BookmarkDB(mContext)
        this.okNgSiteList = OkNgSiteList(mContext)

        try {
            //解析
            val feedObject = JSONObject(data)
            // Items come from the top-level key "item"; if that key is missing, the JSONException
            // is caught and nothing is added.
            val rssArray = feedObject.getJSONArray("item")

            for (i in 0 until rssArray.length()) {
                val rssObject = rssArray.getJSONObject(i)
                val item = ListItem()

                // An item without a title is skipped; the items after it are still read.
                val title = rssObject.optString("title", null) ?: continue
                item.setTitle(title)

                // Stays empty if neither link nor origLink exists; origLink wins when both are
                // present.
                var url = ""
                try {
                    url = rssObject.getString("link")
                    item.setArticleUrl(url)
                } catch (e: JSONException) {
                }

                try {
                    url = rssObject.getString("origLink")
                    item.setArticleUrl(url)
                } catch (e: JSONException) {
                }

                item.setIsRead(history.isRead(url))

                item.setIsInBookmark(bookmarkDB.isInBookmark(url))


                try {
                    // The date is stored exactly as given, with no conversion from seconds.
                    item.setDate(rssObject.getString("date"))
                } catch (e: JSONException) {
                }

                try {
                    item.setPubDate(rssObject.getString("pubDate"))
                } catch (e: JSONException) {
                }

                try {
                    item.setSiteName(rssObject.getString("blogtitle"))
                } catch (e: JSONException) {
                }

                try {
                    item.setmPoint(rssObject.getString("point"))
                } catch (e: JSONException) {
                }

                // Titles containing "PR" anywhere are dropped, as are items rejected by the site
                // list or the NG-word check.
                if (title.indexOf("PR") < 0 && okNgSiteList!!.isOk(item.articleUrl) &&
                    mNgWordsCheck.isOk(title)
                ) {
                    listItemArray.add(item)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            history.close()
            bookmarkDB.close()
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseXml(data: String?) {
        val parser = Xml.newPullParser()
        var item: ListItem? = null
        val history = HistoryDB(mContext)
        val bookmarkDB = BookmarkDB(mContext)
        try {
            parser.setInput(StringReader(data))
            var type = parser.eventType
            while (type != XmlPullParser.END_DOCUMENT) {
                when (type) {
                    //StartTAG
                    XmlPullParser.START_TAG -> {
                        // Child tags count only after an item start tag; a title or link that
                        // comes before the first item is ignored because item is still null.
                        val tag = parser.name
                        if (tag == "item") {
                            item = ListItem()
                        } else if (item != null) {
                            when (tag) {
                                "blogtitle" -> item.setSiteName(parser.nextText())
                                "title" -> item.setTitle(parser.nextText())
                                "pubDate" -> item.setPubDate(parser.nextText())
                                "date" -> item.setDate(parser.nextText())
                                "link" -> {
                                    // An empty link keeps any URL already set, while origLink
                                    // overrides unconditionally.
                                    val link = parser.nextText()
                                    if (link != "") item.setArticleUrl(link)
                                }

                                "origLink" -> item.setArticleUrl(parser.nextText())
                                "point" -> item.setmPoint(parser.nextText())
                                "description" -> {}
                            }
                        }
                    }
                    //EndTAG
                    XmlPullParser.END_TAG -> {
                        // On item close the site URL is attached. The "PR" and NG-word title
                        // checks apply here, not the site list check used in parseJson.
                        if (parser.name == "item") {
                            //URLを設定
                            item!!.setmSiteUrl(mSiteUrl)
                            //PRはリストに追加せずループの最初へ戻る
                            if (item.title.toString().indexOf("PR") < 0 && mNgWordsCheck.isOk(item.title.toString())) {
                                //既読フラグセット
                                val url = item.articleUrl
                                item.setIsRead(history.isRead(url))
                                item.setIsInBookmark(bookmarkDB.isInBookmark(item.articleUrl))
                                listItemArray.add(item)
                            }
                        }
                    }
                }
                // nextText leaves the parser on the element's end tag, so next moves past it
                // without skipping content.
                type = parser.next()
            }
        } catch (e: Exception) {
            // Any parse error ends the loop, and items closed before it stay in the list.
            e.printStackTrace()
        } finally {
            history.close()
            bookmarkDB.close()
        }
    }
}
