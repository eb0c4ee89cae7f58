package net.cynerel.base

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.SDKUtilities
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import net.cynerel.base.util.readCsvWithOpenCSV
import net.cynerel.base.webview.AmazonBannerAdCallback

/**
 * In-app article viewer. The lists start it with the extras articleUrl, siteUrl and title, and the
 * main list also passes siteTitle and articleDate. A banner sits below the page in portrait.
 */
class WebViewActivity : AppCompatActivity(), DTBAdBannerListener {

    var mWebView: WebView? = null
    /**
     * Starts as the title extra. WebViewChromeClient replaces it with the page title when a page
     * finishes loading.
     */
    var mTitle: String = ""
    /**
     * Set by WebViewLongClickListener before it calls checkPermission.
     */
    var saveImgUrl: String? = null

    private var mProgressBar: ProgressBar? = null
    private var adLayout: LinearLayout? = null

    private var articleUrl: String? = null
    private var articleTitle: String? = null
    private var articleDate: String? = null
    private var siteTitle: String? = null
    private var siteUrl: String? = null

    var webviewAmazonAdLoadsNum = 5
    private var webviewAmazonCpmMin = 0.1
    var mAmazonApsCpmMap: Map<String, Double> = emptyMap()
    val adResponses: MutableList<DTBAdResponse> = ArrayList()
    val adCpmMap: MutableMap<DTBAdResponse, Double> = LinkedHashMap()
    var adLoadCount = 0

    /**
     * Registered while the activity is constructed, as registerForActivityResult requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                saveImage()
            } else {
                Toast.makeText(this, "保存できません", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val theme = pref.getString("theme_setting", defaultTheme)
        // The theme has to be applied before setContentView to affect the inflated views.
        setTheme(resources.getIdentifier(theme, "style", packageName))
        setContentView(R.layout.webview)

        articleUrl = intent.getStringExtra("articleUrl")
        articleTitle = intent.getStringExtra("title")
        articleDate = intent.getStringExtra("articleDate")
        siteTitle = intent.getStringExtra("siteTitle")
        siteUrl = intent.getStringExtra("siteUrl")
        mTitle = articleTitle ?: ""

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        // The icon is set before the toolbar becomes the action bar so that it is kept as the up
        // button. The click listener is set afterwards, replacing the action bar's own.
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        // As the action bar, the toolbar shows the activity titles WebViewChromeClient sets.
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        title = mTitle

        mProgressBar = findViewById<View>(R.id.progressbar_horizontal) as ProgressBar
        adLayout = findViewById<View>(R.id.adLinearLayout) as LinearLayout

        mWebView = findViewById<View>(R.id.webView1) as WebView
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.builtInZoomControls = true
        mWebView?.settings?.displayZoomControls = false
        // A plain WebViewClient keeps link navigation inside this WebView.
        mWebView?.webViewClient = WebViewClient()
        mWebView?.webChromeClient = WebViewChromeClient(this, this)
        mWebView?.setOnLongClickListener(WebViewLongClickListener(this, pref, this))
        mWebView?.loadUrl(articleUrl ?: "")

        showBannerAd()
    }

    fun getMProgressBarHorizontal(): ProgressBar? {
        return mProgressBar
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.webview_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_back -> goBackOrFinish()
            R.id.menu_item_forward -> if (mWebView?.canGoForward() == true) mWebView?.goForward()
            R.id.menu_item_reload -> mWebView?.reload()
            R.id.menu_item_open_browser -> openBrowser()
            R.id.menu_item_share -> share()
            R.id.menu_item_bookmark -> bookmark()
            R.id.menu_item_zoom_in -> mWebView?.zoomIn()
            R.id.menu_item_zoom_out -> mWebView?.zoomOut()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        goBackOrFinish()
    }

    /**
     * Steps back through the page history, and leaves the screen when there is no previous page.
     */
    private fun goBackOrFinish() {
        if (mWebView?.canGoBack() == true) {
            mWebView?.goBack()
        } else {
            finish()
        }
    }

    private fun openBrowser() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mWebView?.url ?: articleUrl ?: ""))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "エラー：アプリが見つかりませんでした", Toast.LENGTH_LONG).show()
        }
    }

    private fun share() {
        val url = mWebView?.url ?: articleUrl
        try {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, mTitle)
            share.putExtra(Intent.EXTRA_TEXT, "$mTitle $url")
            startActivity(Intent.createChooser(share, getString(R.string.msg_share_file)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "共有するためのアプリが見つかりませんでした", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Bookmarks the article this screen was opened with. An insert result of -2 means it is
     * already stored, so the item removes it again.
     */
    private fun bookmark() {
        val bookmarkDB = BookmarkDB(this)
        val ret = bookmarkDB.insert(articleTitle, articleUrl, articleDate, siteTitle, siteUrl)
        if (ret > 0) {
            Toast.makeText(this, "ブックマークに追加しました", Toast.LENGTH_SHORT).show()
        } else if (ret == -2L) {
            bookmarkDB.delete(articleUrl)
            Toast.makeText(this, "ブックマークから削除しました", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "ブックマークへの追加に失敗しました", Toast.LENGTH_SHORT).show()
        }
        bookmarkDB.close()
    }

    /**
     * Saves the image at saveImgUrl. Below API 29 writing to the public Pictures folder needs
     * WRITE_EXTERNAL_STORAGE, which is requested when missing.
     */
    fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            saveImage()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun saveImage() {
        val url = saveImgUrl ?: return
        val request = DownloadManager.Request(Uri.parse(url))
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_PICTURES,
            URLUtil.guessFileName(url, null, null)
        )
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    /**
     * Portrait only, and only once the app has started more than timeToAdWebview times. Each of
     * the webviewAmazonAdLoadsNum bids reports to its AmazonBannerAdCallback, and the last one to
     * finish calls processAdResults.
     */
    private fun showBannerAd() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        webviewAmazonAdLoadsNum = pref.getInt("webviewAmazonAdLoadsNum", 5)
        webviewAmazonCpmMin = pref.getString("webviewAmazonCpmMin", "0.1")?.toDouble() ?: 0.1
        mAmazonApsCpmMap = readCsvWithOpenCSV(this, "amazon_aps_cpm_main.csv")
        val numOfStart = pref.getInt("numOfStart", 1)
        val timeToAdWebview = pref.getInt("timeToAdWebview", 0)
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT ||
            numOfStart <= timeToAdWebview
        ) {
            adLayout?.visibility = View.GONE
            return
        }
        val webviewApsSlotUUID = pref.getString("webviewApsSlotUUID", getString(R.string.webviewApsSlotUUID))
        // Reset before any request goes out, so results of an earlier round are not mixed in.
        adLoadCount = 0
        adResponses.clear()
        adCpmMap.clear()
        for (i in 1..webviewAmazonAdLoadsNum) {
            val loader = DTBAdRequest(this, DTBAdNetworkInfo(DTBAdNetwork.CUSTOM_MEDIATION))
            loader.setSizes(DTBAdSize(320, 50, webviewApsSlotUUID))
            loader.loadAd(AmazonBannerAdCallback(i, this))
        }
    }

    /**
     * Shows the response with the highest CPM when it is at least webviewAmazonCpmMin, and an
     * AdMob banner otherwise. A response without a CPM counts as 0.0 and is never picked.
     */
    fun processAdResults() {
        var highestCpmAd: DTBAdResponse? = null
        var highestCpm = 0.0
        for (ad in adResponses) {
            val cpm = adCpmMap[ad] ?: 0.0
            if (cpm > highestCpm) {
                highestCpm = cpm
                highestCpmAd = ad
            }
        }
        if (highestCpmAd != null && highestCpm >= webviewAmazonCpmMin) {
            displayAd(highestCpmAd)
        } else {
            showAdmob()
        }
    }

    private fun displayAd(dtbAdResponse: DTBAdResponse) {
        val adView = DTBAdView(this, this)
        adView.fetchAd(SDKUtilities.getBidInfo(dtbAdResponse))
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        adLayout?.addView(adView, DTBAdUtil.sizeToDevicePixels(320), DTBAdUtil.sizeToDevicePixels(50))
    }

    private fun showAdmob() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val unitId = pref.getString("main_admob_unit_id", getString(R.string.main_admob_unit_id))
        val adView = AdView(this)
        adView.adUnitId = unitId.toString()
        adView.setAdSize(AdSize.BANNER)
        adView.adListener = AdmobAdListener(adView)
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        adLayout?.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onAdLoaded(adView: View) {
    }
    override fun onAdFailed(adView: View) {
    }
    override fun onImpressionFired(adView: View) {
    }
    override fun onAdClicked(adView: View) {
    }
    override fun onAdLeftApplication(adView: View) {
    }
    override fun onAdOpen(adView: View) {
    }
    override fun onAdClosed(adView: View) {
    }
}
