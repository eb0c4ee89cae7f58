/*
 * Tests WebViewActivity, either started from a tapped row of MainActivity's list or opened
 * directly by open() with the extras it reads. The tests cover bookmarking through BookmarkDB,
 * stepping back through the WebView history, choosing between an Amazon APS banner and AdMob, and
 * the long-press menus for images and links. Robolectric's WebView records loads and history
 * without rendering pages. Each test therefore sets or reads that recorded state directly.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.google.android.gms.ads.AdView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The in-app article viewer. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val url = "http://vip-sokuho.example/archives/1.html"

    /**
     * Fills every extra the screen reads, then idles the main looper so work posted during setup
     * has run before the test looks.
     */
    private fun open(): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("articleUrl", url).putExtra("siteUrl", "http://vip-sokuho.example/")
            .putExtra("title", "記事タイトル").putExtra("siteTitle", "VIP速報まとめ")
            .putExtra("articleDate", "2026/12/17 10:00")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun anArticleTappedInTheMainListLoadsWithItsTitle() {
        val main = AppTest.startMainActivity()
        val list: ListView = AppTest.firstList(main)
        // The list can hold rows that are not ListItem, so the first article row is picked.
        val position = (0 until list.count).first { list.getItemAtPosition(it) is ListItem }
        val item = list.getItemAtPosition(position) as ListItem
        // getChildAt takes an index among the visible children, hence position minus
        // firstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
        // Building the viewer from the intent MainActivity started checks the extras MainActivity
        // really sends.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(item.articleUrl, shadowOf(activity.mWebView).lastLoadedUrl)
        assertEquals(item.title, activity.findViewById<Toolbar>(R.id.tool_bar).title)
    }

    @Test
    fun theBookmarkItemAddsThenRemovesTheArticle() {
        val activity = open()
        val db = BookmarkDB(activity)
        // The same menu item toggles: the first press inserts a row keyed by article_address, and
        // the second press deletes it.
        shadowOf(activity).clickMenuItem(R.id.menu_item_bookmark)
        val c = db.query(null, "article_address=?", arrayOf(url), null, null)
        assertTrue(c.moveToFirst())
        assertEquals("記事タイトル", c.getString(c.getColumnIndex("article_title")))
        assertEquals("VIP速報まとめ", c.getString(c.getColumnIndex("site_title")))
        c.close()
        assertEquals("ブックマークに追加しました", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).clickMenuItem(R.id.menu_item_bookmark)
        assertEquals(0, db.query(null, "article_address=?", arrayOf(url), null, null).count)
        assertEquals("ブックマークから削除しました", ShadowToast.getTextOfLatestToast())
        db.close()
    }

    @Test
    fun backStepsThroughThePagesThenLeaves() {
        val activity = open()
        val web = shadowOf(activity.mWebView)
        // Two history entries leave one step back. The back item moves to the first entry, and
        // only with nothing left to go back to does onBackPressed finish the activity.
        web.pushEntryToHistory(url)
        web.pushEntryToHistory("http://vip-sokuho.example/archives/2.html")
        shadowOf(activity).clickMenuItem(R.id.menu_item_back)
        assertEquals(url, activity.mWebView!!.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBannerShowsTheBestBidAtTheMinimumOrAdMob() {
        // The minimum is written before open(), so the activity reads 0.3 when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("webviewAmazonCpmMin", "0.3").commit()
        val activity = open()
        val adLayout = activity.findViewById<LinearLayout>(R.id.adLinearLayout)
        // The stand-ins' bids all fail, so the first round ends with AdMob.
        assertTrue(adLayout.getChildAt(0) is AdView)
        // Each round replaces the collected bids with the given price points, maps each response
        // to its CPM from mAmazonApsCpmMap, and then lets processAdResults choose.
        fun round(vararg pricePoints: String) {
            activity.adResponses.clear()
            activity.adCpmMap.clear()
            for (p in pricePoints) {
                val response = DTBAdResponse(p, "bid-$p")
                activity.adResponses.add(response)
                activity.adCpmMap[response] = activity.mAmazonApsCpmMap[p]!!
            }
            activity.processAdResults()
        }
        round("p1", "p4")  // 0.05, 0.30
        // The best bid, 0.30, reaches the 0.3 minimum, so the Amazon banner replaces AdMob.
        assertTrue(adLayout.getChildAt(0) is DTBAdView)
        round("p1", "p3")  // 0.05, 0.20
        // The best bid here, 0.20, is under the minimum, so AdMob comes back.
        assertTrue(adLayout.getChildAt(0) is AdView)
    }

    @Test
    fun longPressMenusSaveAnImageAndCopyALink() {
        val activity = open()
        val web: WebView = activity.mWebView!!
        val image = "http://vip-sokuho.example/img/photo.jpg"
        // The page engine hands a long press to the view's listener; Robolectric's WebView has no engine.
        fun longPressAndPickTheFirstItem(type: Int, extra: String) {
            // The listener reads the hit-test result to choose which menu to show, so the type and
            // URL are set before each press.
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
            shadowOf(web).onLongClickListener.onLongClick(web)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        }
        longPressAndPickTheFirstItem(WebView.HitTestResult.IMAGE_TYPE, image)
        val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Saving an image queues a DownloadManager request for its URL.
        assertEquals(image, shadowOf(shadowOf(downloads).getRequest(0)).uri.toString())

        val link = "http://vip-sokuho.example/archives/3.html"
        longPressAndPickTheFirstItem(WebView.HitTestResult.SRC_ANCHOR_TYPE, link)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying a link puts its URL on the clipboard as plain text.
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
    }
}
