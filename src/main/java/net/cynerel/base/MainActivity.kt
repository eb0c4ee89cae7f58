/*
 * Builds the main screen: a pager of site lists with linked tabs, a side drawer, pull-to-refresh,
 * a bottom banner ad and the menu actions that lead to other screens. onCreate applies the saved
 * theme and night mode, wires the views, creates the background tasks and counts a launch, while
 * onStart reloads the ad settings and shows the first banner. A Handler runnable repeats the
 * banner choice while the activity is resumed, and the drawer listener, onResume and onPause start
 * and stop it. An Amazon round sends several bid requests at once, counts each success and
 * failure, and shows the best-priced bid or falls back to AdMob. Screens opened for a result
 * either refresh the read and bookmark marks, reload the sites or restart this activity.
 */
package net.cynerel.base

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.amazon.admob_adapter.APSAdMobCustomEvent
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.MRAIDPolicy
import com.amazon.device.ads.SDKUtilities
import com.astuetz.PagerSlidingTabStrip
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView

import java.util.Random

import jp.co.imobile.sdkads.android.ImobileSdkAd

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.cynerel.base.ShowHide.ShowHideActivity
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsActivity
import net.cynerel.base.search.SearchActivity
import net.cynerel.base.sort.DragListActivity
import net.cynerel.base.util.readCsvWithOpenCSV
import net.debug.MyUncaughtExceptionHandler

/**
 * Acts as its own listener for drawer menu items, APS banner events and pull-to-refresh, so those
 * callbacks arrive at the override methods below.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    DTBAdBannerListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Looked up once in onCreate; onFling, the back callback and the ad drawer listener all use
     * it, so those run only after onCreate has finished.
     */
    private var mDrawerLayout: DrawerLayout? = null
    var mToolbar: Toolbar? = null
    var mNavigationView: NavigationView? = null
    /**
     * Receives every touch from dispatchTouchEvent; only its onFling does anything, opening the
     * drawer.
     */
    private var mGestureDetector: GestureDetector? = null
    private var mViewPagerAdapter: ViewPagerAdapter? = null
    /**
     * Replaced by a new SiteList on each reload, so any code holding the old object sees stale
     * data after a reload.
     */
    @JvmField
    var mSiteList: SiteList? = null
    var mViewPager: ViewPager? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Last known pager page, written by onFling, onSaveInstanceState and selectTabForResult and
     * read back in onRestoreInstanceState.
     */
    var mPosition = 0
    /**
     * Page the "top" menu item jumps to, and the fallback page on restore when no saved position
     * exists; startForResult resets it to 0 before restarting.
     */
    var mTopPosition = 0

    private var mBaseTranslationY = 0
    private var mScreenOrientation: String? = null
    private var mGetKeywordsCoroutine: GetKeywordsCoroutine? = null
    private var mAdIdCoroutine: AdIdCoroutine? = null
    private var mGetSettingCoroutine: GetSettingCoroutine? = null
    var mGetSettingAdCoroutine: GetSettingAdCoroutine? = null
    private var mGetCsvCoroutine: GetCsvCoroutine? = null
    private lateinit var adHandler: Handler
    private lateinit var adRunnable: Runnable
    private var adDrawerListener: DrawerLayout.DrawerListener? = null

    /**
     * Launch count read from preferences; setting() raises the stored value, and ads stay hidden
     * until this field exceeds timeToAdMain.
     */
    private var numOfStart = 1

    private var adLayout: LinearLayout? = null
    private var isOnCreate = false
    /**
     * The value here is replaced in onCreate by the "menu_display_sensitivity" preference, whose
     * default is "100" pixels.
     */
    private var SWIPE_MIN_DISTANCE = 150
    /**
     * Launch threshold for banners: showBannerAdAll shows an ad only when numOfStart is greater
     * than this.
     */
    private var timeToAdMain = 0

    var mAdView: AdView? = null
    /**
     * Weight of the Amazon banner against mainAdmobBannerRatio; the two are summed into the bound
     * of one random draw in showBannerAdAll.
     */
    private var mainAmazonBannerRatio = 100
    private var mainAdmobBannerRatio = 0
    /**
     * Number of APS bid requests sent in one round; processAdResults runs once the count of
     * finished requests reaches this number.
     */
    var mainAmazonAdLoadsNum = 5

    /**
     * Maps an APS price point string to a CPM value, loaded from an asset CSV in onStart; a price
     * point that is not a key counts as CPM 0.0.
     */
    internal var mAmazonApsCpmMap: Map<String, Double> = emptyMap()

    /**
     * Milliseconds between banner refreshes; a value of 0 or less stops the runnable from posting
     * itself again.
     */
    private var mainAdRefreshInterval = 20000L
    private var mainImobileBannerRatio = 0
    /**
     * Lowest CPM an Amazon bid needs to be shown; parsed in onStart from a string preference.
     */
    private var mainAmazonCpmMin = 0.1
    private var tabs: PagerSlidingTabStrip? = null

    /**
     * Sets up the screen in a fixed order: the theme must be set before setContentView inflates
     * the layout, and the views must exist before listeners, tabs and tasks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val TAG = "AdMob"
        super.onCreate(savedInstanceState)
        
        // コードキャッシュを読み取り専用に設定
        codeCacheDir.setReadOnly()
        
        // AdMob SDK初期化（非同期でメインスレッドをブロックしない）
        Log.d(TAG, "AdMob SDK初期化開始")
        // Started before the brought-to-front check below, so the SDK is initialized even when
        // this instance closes itself right away.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@MainActivity) { initializationStatus ->
                Log.d(TAG, "AdMob SDK初期化完了")
            }
        }
        // A copy launched only to bring the task forward closes itself here, skipping all setup;
        // onDestroy then finds the ad handler uninitialized.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        // One editor is shared through onCreate; only the theme name is written with it.
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()

        // Set night mode
        when (pref.getString("theme_system_setting", "System default")) {
            "Light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "Dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "System default" -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
        // The theme name is resolved to a style resource by name at run time, and the value read
        // is written back so the default becomes a stored choice on first launch.
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val themeName = pref.getString("theme_setting", defaultTheme)
        edit.putString(
            "theme_setting",
            themeName
        ).apply()
        setTheme(
            resources.getIdentifier(
                themeName, "style", packageName
            )
        )
        // Inflated after setTheme, so the views pick up the chosen theme's attributes such as
        // colorPrimary read below.
        setContentView(R.layout.main)

        mToolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        mToolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        mToolbar?.setTitle(R.string.toolbar_title)
        mToolbar?.inflateMenu(R.menu.main_menu)
        // The toolbar menu uses the drawer's handler, so both menus behave the same; returning
        // false leaves the click unhandled for the toolbar.
        mToolbar?.setOnMenuItemClickListener { menuItem -> // Handle menu item selection
            onNavigationItemSelected(menuItem)
            false
        }

        if (pref.getBoolean("show_toolBar", true)) {
            mToolbar?.visibility = View.VISIBLE
        } else {
            mToolbar?.visibility = View.GONE
        }

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets the icon
        // to the drawer's current state.
        mDrawerLayout = findViewById<View>(R.id.main_drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            mToolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        mDrawerLayout?.addDrawerListener(toggle)
        toggle.syncState()

        // A non-numeric stored value makes toInt throw here; a null value falls back to 100
        // pixels.
        val swipeMinDistance = pref.getString("menu_display_sensitivity", "100")
        SWIPE_MIN_DISTANCE = swipeMinDistance?.toInt() ?: 100
        // Only onFling has behavior; the other gesture callbacks return false so they never claim
        // an event.
        mGestureDetector = GestureDetector(
            this,
            object : GestureDetector.OnGestureListener {
                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // The start event can be null when the gesture began outside what the detector
                    // saw, so no distance can be measured.
                    if (e1 == null) return false
                    mPosition = mViewPager?.currentItem ?: 0
                    // The drawer opens by swipe only on the first page, because on other pages a
                    // rightward swipe moves the pager back.
                    if (mPosition == 0) {
                        // A fling counts when it moves right more than SWIPE_MIN_DISTANCE, drifts
                        // under 100 pixels vertically and moves faster than 200 pixels per second
                        // horizontally. Example: a 180 px rightward, 40 px vertical fling at 900
                        // px/s passes with the default 100 px minimum.
                        if (e2.x - e1.x > SWIPE_MIN_DISTANCE &&
                            100f > abs(e2.y - e1.y) &&
                            abs(velocityX) > 200f
                        ) {
                            // Flings that start on the tab strip or above it are ignored, so
                            // scrolling the tabs does not open the drawer.
                            val r = Rect()
                            tabs?.getGlobalVisibleRect(r)
                            if (e1.y > r.bottom) {
                                mDrawerLayout?.openDrawer(Gravity.LEFT)
                            }
                        }
                    }
                    return false
                }

                override fun onLongPress(e: MotionEvent) {
                }

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    return false
                }

                override fun onShowPress(e: MotionEvent) {}
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return false
                }
            })
        mNavigationView = findViewById<View>(R.id.main_navigation_view) as NavigationView
        mNavigationView?.setNavigationItemSelectedListener(this)

        // Installed after the views exist and before any background task starts; onStart later
        // asks the same handler to show a stored bug report.
        Thread.setDefaultUncaughtExceptionHandler(
            MyUncaughtExceptionHandler(applicationContext)
        )
        // The adapter takes the site list at construction, so the two are always replaced
        // together, as reload does as well.
        mSiteList = SiteList(this)
        mViewPagerAdapter = ViewPagerAdapter(this, mSiteList!!)
        mViewPager = findViewById<View>(R.id.viewpager) as ViewPager
        mViewPager?.adapter = mViewPagerAdapter
        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is turned off while the pager is moving, so a horizontal swipe is
                // not taken as a pull, and stays off when the setting is off.
                mSwipeRefreshLayout?.isEnabled = state == ViewPager.SCROLL_STATE_IDLE && pref.getBoolean("pull_to_refresh_main", true)
            }
        })
        // Tabs are linked only when at least one site exists; with zero sites the strip stays
        // unbound.
        tabs = findViewById<View>(R.id.tabs) as PagerSlidingTabStrip
        val siteCount = mSiteList?.count ?: 0
        if (siteCount > 0) {
            // Bind the tabs to the ViewPager
            tabs?.dividerColor = Color.TRANSPARENT
            tabs?.indicatorColor = Color.WHITE
            tabs?.setShouldExpand(false)
            // underline color is whole tabs under line
            tabs?.setUnderlineColor(Color.TRANSPARENT)
            // 下のviewpagerに連動させる
            tabs?.setViewPager(mViewPager)
        }
        // The refresh spinner takes the theme's primary color, resolved from the theme set
        // earlier.
        mSwipeRefreshLayout = findViewById<View>(R.id.swipe_layout) as SwipeRefreshLayout
        val typedValue = TypedValue()
        theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
        mSwipeRefreshLayout?.setColorSchemeColors(typedValue.data)
        mSwipeRefreshLayout?.setOnRefreshListener(this)
        mSwipeRefreshLayout?.isEnabled = pref.getBoolean("pull_to_refresh_main", true)
        // Each task object is built once here and run later with execute(); onDestroy cancels each
        // of them.
        mGetKeywordsCoroutine = GetKeywordsCoroutine(this)
        mAdIdCoroutine = AdIdCoroutine(this)
        mGetSettingCoroutine = GetSettingCoroutine(this)
        mGetSettingAdCoroutine = GetSettingAdCoroutine(this)
        // Redraws the lists every 10 minutes by default, so read marks stay current; 0 or less
        // turns the redraw off.
        val listAdRefreshInterval = pref.getInt("listAdRefreshInterval", 600000)

        if (listAdRefreshInterval > 0) {
            startRepeatingTask(listAdRefreshInterval.toLong())
        }

        // numOfStart is read before setting(false) raises it, so on a first install the default 1
        // is below 2 and the terms dialog appears until it is accepted.
        val termAgreed = pref.getBoolean("termAgreed", false)
        numOfStart = pref.getInt("numOfStart", 1)
        if (!termAgreed && numOfStart < 2) {
            showUgcDialog()
        }
        // Runs with the four-hour check off, so every fresh creation counts a launch and fetches
        // settings; the onStart call right after then skips because lastMillis was just set.
        setting(false)
        isOnCreate = true
        settingMenu()

        // Pangle SDKの初期化
        val pangleAppId = pref.getString("pangleAppId", getString(R.string.pangleAppId)).toString()
        
        // The app id comes from preferences with a resource default; the init callbacks ignore
        // both outcomes.
        PAGSdk.init(this, PAGConfig.Builder()
            .appId(pangleAppId)
            .debugLog(false)
            .build(), 
            object : PAGSdk.PAGInitCallback {
                override fun success() {
                }

                override fun fail(code: Int, msg: String?) {
                }
            })

        // Back closes an open drawer first; otherwise the task goes to the background, keeping
        // this activity alive rather than finishing it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mDrawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                    mDrawerLayout?.closeDrawer(GravityCompat.START)
                } else {
                    moveTaskToBack(true)
                }
            }
        })
    }

    /**
     * Runs on every return to the foreground: it counts a launch if four hours have passed, sets
     * up the ad SDKs and reads the ad settings from preferences before showing a banner.
     */
    override fun onStart() {
        super.onStart()
        MyUncaughtExceptionHandler.showBugReportDialogIfExist(this)
        setting(true)
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()
        
        // 5AdsSDK初期化
        val fiveAdAppId = pref.getString("fiveAdAppID", "").toString()
        // FiveAd is initialized only once per process; later starts skip it.
        if (!FiveAd.isInitialized()) {
            FiveAd.initialize(this, FiveAdConfig(fiveAdAppId))
        }

        // Amazon APS SDK初期化
        val apsAppKey = pref.getString("ApsAppKey", getString(R.string.ApsAppKey))
        // APS is registered on every start with the stored key or the resource default.
        AdRegistration.getInstance(apsAppKey.toString(), applicationContext)
        Log.d("Amazon_Ad", "ApsAppKey: $apsAppKey")
        adLayout = findViewById<LinearLayout>(R.id.adViewBelow)
        adLayout?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // The roll is 1..10, so the second background pattern appears about one start in ten.
        val roll = Random().nextInt(10) + 1
        if (roll == 1) {
            adLayout?.background = ContextCompat.getDrawable(this, R.drawable.pattern_2)
        } else {
            adLayout?.background = ContextCompat.getDrawable(this, R.drawable.pattern)
        }
        val nowMillis = System.currentTimeMillis()
        val lastAdMillis = pref.getLong("lastAdMillis", 0)
        val secondsSinceLastAd = (nowMillis - lastAdMillis) / 1000
        // lastAdMillis is refreshed on the first start after onCreate, or when more than 120 seconds
        // have passed since it was last stored.
        if (isOnCreate || secondsSinceLastAd > 120) {
            isOnCreate = false
            edit.putLong("lastAdMillis", nowMillis)
            edit.apply()
        }
        // Read again because setting(true) above may have raised the stored count.
        numOfStart = pref.getInt("numOfStart", 1)
        // ホーム画面広告開始
        timeToAdMain = pref.getInt("timeToAdMain", 0)
        mainAmazonBannerRatio = pref.getInt("mainAmazonBannerRatio", 100)
        mainAdmobBannerRatio = pref.getInt("mainAdmobBannerRatio", 0)
        
        mainAmazonAdLoadsNum = pref.getInt("mainAmazonAdLoadsNum", 5)
        val TAG = "AdMob"
        Log.d(TAG, "広告表示判定開始")
        Log.d(TAG, "numOfStart: $numOfStart, timeToAdMain: $timeToAdMain")
        Log.d(TAG, "mainAmazonBannerRatio: $mainAmazonBannerRatio, mainAdmobBannerRatio: $mainAdmobBannerRatio")
        // Shows a banner right away; the runnable below repeats this only after onResume posts it.
        showBannerAdAll()
        // 定期的に広告を設定
        mainAdRefreshInterval = pref.getInt("mainAdRefreshInterval", 20000).toLong()
        // A Handler on the main looper, so ad views are always created on the UI thread. The
        // runnable reposts itself after each run, making one chain until onPause or a drawer
        // movement removes it.
        adHandler = Handler(Looper.getMainLooper())

        adRunnable = Runnable {
            showBannerAdAll()
            if (mainAdRefreshInterval > 0) {
                adHandler.postDelayed(adRunnable, mainAdRefreshInterval)
            }
        }

        // csvファイル名
        val assetsFileName = "amazon_aps_cpm_main.csv"
        // Loaded before any APS round of this start finishes, since the bid callbacks look up CPMs
        // in this map.
        mAmazonApsCpmMap = readCsvWithOpenCSV(this, assetsFileName)
        
        val cpmMin = pref.getString("mainAmazonCpmMin", "0.1")
        mainAmazonCpmMin = cpmMin?.toDouble() ?: 0.1

        // The banner is hidden and its refresh is stopped while the drawer is moving or open.
        // Refresh resumes one full interval after the drawer closes. Each start replaces the
        // listener of the start before, so one close posts one refresh.
        adDrawerListener?.let { mDrawerLayout!!.removeDrawerListener(it) }
        // Hides the banner and stops refresh for both sliding and an open drawer; closing shows
        // the banner again and posts one refresh after a full interval.
        adDrawerListener = object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                adLayout!!.visibility = View.INVISIBLE
                // 定期更新を停止
                adHandler.removeCallbacks(adRunnable)
            }
            override fun onDrawerOpened(drawerView: View) {
                adLayout!!.visibility = View.INVISIBLE
                // 定期更新を停止
                adHandler.removeCallbacks(adRunnable)
            }
            override fun onDrawerClosed(drawerView: View) {
                adLayout!!.visibility = View.VISIBLE
                // 定期更新を再開（既存のhandlerコールバックを使用）
                if (mainAdRefreshInterval > 0) {
                    adHandler.postDelayed(adRunnable, mainAdRefreshInterval)
                }
            }
            override fun onDrawerStateChanged(newState: Int) {}
        }
        mDrawerLayout!!.addDrawerListener(adDrawerListener!!)
    }

    /**
     * Cancels every background job and removes the pending banner refresh so no callback runs
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mViewPagerAdapter?.jobCancel()
        mSiteList?.jobCancel()
        mGetKeywordsCoroutine?.cancel()
        mAdIdCoroutine?.cancel()
        mGetSettingCoroutine?.cancel()
        mGetSettingAdCoroutine?.cancel()
        mGetCsvCoroutine?.cancel()
        // メモリリークを防ぐためにhandlerのcallbackを削除
        // onCreateで終了した場合はonStartを通らないため未初期化のことがある
        if (::adHandler.isInitialized && ::adRunnable.isInitialized) {
            adHandler.removeCallbacks(adRunnable)
        }
    }

    /**
     * Counts a launch, asks for a review once the count passes timeToReview, and fetches ad
     * settings, settings and the ad id. With check4hours true it does this only if over 14,400
     * seconds have passed since the last run.
     */
    private fun setting(check4hours: Boolean) {
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()
        val nowMillis = System.currentTimeMillis()
        val lastMillis = pref.getLong("lastMillis", 0)
        val diff = (nowMillis - lastMillis) / 1000
        // Example: a last run 5 hours ago gives diff 18,000 seconds, above 14,400, so the launch
        // is counted.
        if (!check4hours || diff > 4 * 60 * 60) {
            // 前回から4時間以上経っていたら実行する
            edit.putLong("lastMillis", nowMillis)
            edit.apply()
            // The field keeps the value from before the increment, so this launch is compared with
            // the count stored by earlier launches.
            numOfStart = pref.getInt("numOfStart", 1)
            val reviewed = pref.getBoolean("reviewed", false)
            val timeToReview = pref.getInt("timeToReview", 100)
            // The count stops rising at 32,767, so the stored Int cannot grow without bound.
            if (numOfStart < Short.MAX_VALUE) {
                edit.putInt("numOfStart", numOfStart + 1)
                edit.apply()
            }
            // Example: with timeToReview 100 and a stored 101, the count is first stored as 102,
            // then reset to 101 and the dialog shown once; "reviewed" stays true, so the dialog
            // never appears again by itself.
            if (!reviewed && numOfStart > timeToReview) {
                // まだレビュー未記入 and numOfStartが一定数を超えたとき、レビュー改善アンケートを表示する。
                edit.putBoolean("reviewed", true)
                edit.putInt("numOfStart", timeToReview + 1)
                edit.commit()
                showReviewKaizenDialog()
            }
            // Fetches run after the counter is saved, each through its own task object created in
            // onCreate.
            mGetSettingAdCoroutine?.execute()
            mGetSettingCoroutine?.execute()
            mAdIdCoroutine?.execute()
        }
    }

    /**
     * Redraws the lists every intervalMillis while the activity is at least started;
     * repeatOnLifecycle cancels the loop at stop and starts it fresh at the next start, so the
     * first redraw after a return waits a full interval.
     */
    fun startRepeatingTask(intervalMillis: Long) {
        if (intervalMillis > 0) {
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // 表示中は一定間隔でリストを再描画する
                    while (true) {
                        delay(intervalMillis)
                        invalidateViews()
                    }
                }
            }
        }
    }

    /**
     * Chooses between an Amazon round and an AdMob banner by weighted draw, after checking the
     * launch threshold.
     */
    private fun showBannerAdAll() {
        // AdMobとAmazonの比率計算
        val totalRatio = mainAmazonBannerRatio + mainAdmobBannerRatio
        // When numOfStart is not above timeToAdMain the banner area is hidden whatever the roll;
        // example: timeToAdMain 3 and numOfStart 3 hide it.
        val random = Random()
        // totalRatio must be positive, because nextInt throws on zero or a negative bound.
        // Example: Amazon 70 and AdMob 30 give roll in 0..99, and roll below 70 picks Amazon, about
        // 70% of the time.
        var roll = random.nextInt(totalRatio)
        val TAG = "AdMob"
        Log.d(TAG, "ランダム値: $roll / 合計: $totalRatio")
        // Amazon wins when the roll falls below its weight, so with the defaults 100 and 0 every
        // roll picks Amazon.
        if (mainAmazonBannerRatio > roll && numOfStart > timeToAdMain) {
            Log.d(TAG, "Amazon広告を表示します")
            showAmazonBannerAd()
        } else if (numOfStart > timeToAdMain) {
            Log.d(TAG, "AdMob広告を表示します")
            showAdmob()
        } else {
            Log.d(TAG, "起動回数が少ないため広告を非表示にします")
            adLayout?.visibility = View.GONE
        }
    }

    /**
     * Builds a new AdMob banner in the bottom layout, passing the APS slot as network extras so
     * the mediation adapter can bid; in landscape it hides the layout instead.
     */
    private fun showAdmob() {
        val TAG = "AdMob"
        Log.d(TAG, "showAdmob() 開始")
        
        // 画面の向きを取得
        val orientation = resources.configuration.orientation
        Log.d(TAG, "画面向き: $orientation")
        
        // 横向きの場合は広告を表示しない
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "横向きのため広告を非表示にします")
            adLayout?.visibility = View.GONE
            return
        }
        
        // removeAllViews drops the previous banner, so only one ad view is ever in the layout;
        // mAdView then points to the new view.
        Log.d(TAG, "広告レイアウトを表示します")
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        
        // AdMob表示
        val p = PreferenceManager.getDefaultSharedPreferences(this)
        val mainAdmobUnitId = p.getString("main_admob_unit_id", getString(R.string.main_admob_unit_id))
        Log.d(TAG, "AdMob Unit ID: $mainAdmobUnitId")
        
        // The unit id comes from preferences with the resource default; the standard BANNER size
        // matches the 320×50 APS slot below.
        val adView = AdView(this).apply {
            adUnitId = mainAdmobUnitId.toString()
            setAdSize(AdSize.BANNER)
        }
        mAdView = adView
        
        Log.d(TAG, "AdView作成完了: ${adView.adUnitId}")

        val mainApsForAdmobSlotUUID = p.getString("mainApsForAdmobSlotUUID", getString(R.string.mainApsForAdmobSlotUUID))
        // Bundles the APS slot with a 320×50 size for the APSAdMobCustomEvent adapter added to the
        // request below.
        val bundle = DTBAdUtil.createAdMobBannerRequestBundle(mainApsForAdmobSlotUUID, 320, 50)
        Log.d(TAG, "mainApsForAdmobSlotUUID: $mainApsForAdmobSlotUUID")

        adLayout?.addView(mAdView)
        Log.d(TAG, "AdViewをレイアウトに追加完了")

        // The listener only logs; a failed load leaves the layout visible and holding the empty
        // AdView.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.d(TAG, "AdMob広告読み込み完了: ${adView.adUnitId}")
            }
            
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e(TAG, "AdMob広告読み込み失敗: ${loadAdError.message}")
                Log.e(TAG, "エラーコード: ${loadAdError.code}")
            }
        }
        
        // The network extras tie the APS bundle to the custom event class, so the adapter receives
        // the slot when AdMob calls it.
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(APSAdMobCustomEvent::class.java, bundle)
            .build()
        Log.d(TAG, "AdMob広告読み込み開始")
        adView.loadAd(adRequest)
        
        adLayout?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        Log.d(TAG, "showAdmob() 完了")
    }

    private fun showAmazonBannerAd() {
        // 割当てメモリ情報の取得
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Memory info is only logged; it does not change which ad is shown.
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        Log.d("メモリ情報", "availMem:" + memoryInfo.availMem)

        // 画面の向きを取得
        val orientation = resources.configuration.orientation
        // 横向きの場合は広告を表示しない
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adLayout?.visibility = View.GONE
            return
        }
        // The layout is emptied before any bids return, so the previous ad disappears while the
        // round runs.
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        val p = PreferenceManager.getDefaultSharedPreferences(this)
        // DTBAdView配置
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // MRAID versions and the custom policy are set before any request of this round is
            // built.
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

            // The counter, response list and CPM map are reset before any request goes out, and
            // late completions of an earlier round are ignored, so rounds are not mixed.
            val round = ++adRound
            // Capturing round in each callback means a reply from an earlier round, for example
            // after a refresh fired mid-round, returns early and cannot change this round's count
            // or lists.
            adLoadCount = 0 // 完了した広告読み込みをカウントする
            adResponses.clear()
            adCpmMap.clear()
            val mainApsUUID = p.getString("mainApsSlotUUID", getString(R.string.mainApsSlotUUID))

            // ネットワーク接続状態をデバッグ
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // The active network must report the internet capability; with no active network,
            // capabilities is null and the check is false.
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            val isConnected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            Log.d("Amazon_Ad", "Network connected: $isConnected")
            
            if (isConnected) {
                // mainAmazonAdLoadsNum回A9広告の読み込みを開始
                for (i in 1..mainAmazonAdLoadsNum) {
                    // Each request carries a 320×50 size with the stored slot UUID, and all are
                    // sent at once without waiting for earlier replies.
                    val adNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.CUSTOM_MEDIATION)
                    val loader: DTBAdRequest = DTBAdRequest(this, adNetworkInfo)
                    val adSize = DTBAdSize(320, 50, mainApsUUID)
                    loader.setSizes(adSize)
                    // AdLoaderCallbackを設置し、広告ロードの結果をコールバックで受け取る
                    val adLoadCallback = object : DTBAdCallback {
                        // Success adds the response and its CPM, looked up by price point with 0.0
                        // for unknown points, before the count is raised, so the last reply sees a
                        // full list.
                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            if (round != adRound) return
                            Log.d("Amazon_Ad", "Ad load success: $i")
                            adResponses.add(dtbAdResponse)
                            // The price point string is the key into mAmazonApsCpmMap loaded from
                            // the CSV.
                            val pricePoint = SDKUtilities.getPricePoint(dtbAdResponse)
                            adCpmMap[dtbAdResponse] = mAmazonApsCpmMap[pricePoint] ?: 0.0
                            // Successes and failures share one counter, so the round closes once
                            // every request has answered either way; example: 5 requests with 3
                            // successes and 2 failures reach 5 and call processAdResults once.
                            adLoadCount++
                            if (adLoadCount == mainAmazonAdLoadsNum) {
                                processAdResults()
                            }
                        }

                        // A failure only raises the counter, so it can still be the reply that
                        // completes the round.
                        override fun onFailure(adError: AdError) {
                            if (round != adRound) return
                            Log.d("Amazon_Ad", "Ad load failed: $i, ${adError.message}")
                            adLoadCount++
                            if (adLoadCount == mainAmazonAdLoadsNum) {
                                processAdResults()
                            }
                        }
                    }
                    loader.loadAd(adLoadCallback)
                }
            } else {
                Log.d("Amazon_Ad", "No network connection, falling back to AdMob")
                // ネットワークがない場合はAdMobにフォールバック
                showAdmob()
            }
        }
    }
    
    /**
     * Picks the response with the highest CPM and shows it if it meets mainAmazonCpmMin; with no
     * responses or too low a price it shows an AdMob banner instead.
     */
    internal fun processAdResults() {
        Log.d("Amazon_Ad", "Processing ad results. Total responses: ${adResponses.size}")
        // No successes in the round means all requests failed, so AdMob fills the slot.
        if (adResponses.isEmpty()) {
            // 広告が無ければAdmob広告読み込み
            Log.d("Amazon_Ad", "No successful ad responses, falling back")
            showAdmob()
        } else {
            // 最もCPMの高い広告をピックアップ
            var highestCpmAd: DTBAdResponse? = null
            // Starting at 0.0 with a strict greater-than means responses priced 0.0 are never
            // chosen; if all are 0.0, highestCpmAd stays null and AdMob is used.
            var highestCpm = 0.0
            // On equal CPMs the earlier response in the list wins. Example: CPMs 0.05, 0.3, 0.3
            // pick the first 0.3, which meets the default floor 0.1, so it is shown.
            for (ad in adResponses) {
                val cpm = adCpmMap[ad] ?: 0.0
                Log.d("Amazon_Ad", "Ad CPM: $cpm")
                if (cpm > highestCpm) {
                    highestCpm = cpm
                    highestCpmAd = ad
                }
            }
            Log.d("Amazon_Ad", "Highest CPM: $highestCpm, Min CPM: $mainAmazonCpmMin")
            // CPMが下限以上なら表示。低ければAdmob広告読み込み
            if (highestCpm >= mainAmazonCpmMin && highestCpmAd != null) {
                // Only a response whose CPM met the floor reaches displayAd.
                Log.d("Amazon_Ad", "CPM acceptable, displaying best ad")
                displayAd(highestCpmAd)
            } else {
                Log.d("Amazon_Ad", "CPM too low, falling back")
                showAdmob()
            }
        }
    }

    /**
     * Renders the chosen APS bid in a new DTBAdView that reports its events to this activity's
     * empty listener methods.
     */
    private fun displayAd(dtbAdResponse: DTBAdResponse) {
        // The bid info from the response is what fetchAd renders; no further auction happens here.
        val bidInfo = SDKUtilities.getBidInfo(dtbAdResponse)
        val adViewLocal = DTBAdView(this, this)
        adViewLocal.fetchAd(bidInfo)
        // 320×50 is given in density-independent units and converted to device pixels so the view
        // matches the requested slot size.
        val pixelWidth = DTBAdUtil.sizeToDevicePixels(320)
        val pixelHeight = DTBAdUtil.sizeToDevicePixels(50)
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        // The layout is emptied again just before adding, so a view left by another path does not
        // remain next to the new ad.
        adLayout?.addView(adViewLocal, pixelWidth, pixelHeight)
    }

    /**
     * Records the time as lastAdMillis, then draws a roll below mainAdmobBannerRatio and builds an
     * AdMob banner without APS extras; with a ratio of 0 no draw is made and the layout stays
     * empty.
     */
    private fun showBannerAd() {
        val TAG = "AdMob"
        Log.d(TAG, "showBannerAd() 開始")
        
        // 画面の向きを取得
        val orientation = resources.configuration.orientation
        Log.d(TAG, "showBannerAd - 画面向き: $orientation")
        
        // 横向きの場合は広告を表示しない
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "showBannerAd - 横向きのため広告を非表示にします")
            return
        }
        // Writes the current time as the last ad time before any view is built, unlike showAdmob,
        // which does not touch this key.
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()
        val nowMillis = System.currentTimeMillis()
        edit.putLong("lastAdMillis", nowMillis)
        edit.apply()
        Log.d(TAG, "showBannerAd - 広告レイアウトを表示します")
        adLayout?.visibility = View.VISIBLE
        adLayout?.removeAllViews()
        mainAdmobBannerRatio = pref.getInt("mainAdmobBannerRatio", 0)
        Log.d(TAG, "showBannerAd - mainAdmobBannerRatio: $mainAdmobBannerRatio")
        
        if (mainAdmobBannerRatio != 0) {
            val random = Random()
            // nextInt needs a positive bound; the check above keeps a ratio of 0 out, while a
            // negative stored ratio would still throw here.
            val roll = random.nextInt(mainAdmobBannerRatio)
            Log.d(TAG, "showBannerAd - ランダム値: $roll / 合計: $mainAdmobBannerRatio")
            if (roll < mainAdmobBannerRatio) {
                // AdMob表示
                Log.d(TAG, "showBannerAd - AdMob広告を表示します")
                val mainAdmobUnitId = pref.getString("main_admob_unit_id", getString(R.string.main_admob_unit_id))
                Log.d(TAG, "showBannerAd - AdMob Unit ID: $mainAdmobUnitId")
                
                // An empty unit id skips the view entirely and only logs, leaving the layout
                // visible and empty.
                if (mainAdmobUnitId != "") {
                    Log.d(TAG, "showBannerAd - AdView作成開始")
                    val adView = AdView(this).apply {
                        setAdUnitId(mainAdmobUnitId.toString())
                        setAdSize(AdSize.BANNER)
                    }
                    mAdView = adView
                    
                    adLayout?.addView(adView)
                    Log.d(TAG, "showBannerAd - AdViewをレイアウトに追加完了")
                    
                    val adRequest = AdRequest.Builder().build()
                    Log.d(TAG, "showBannerAd - AdMob広告読み込み開始")
                    adView.loadAd(adRequest)
                    adView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            Log.d(TAG, "showBannerAd - AdMob広告読み込み完了")
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            Log.e(TAG, "showBannerAd - AdMob広告読み込み失敗: ${loadAdError.message}")
                        }
                    }
                } else {
                    Log.e(TAG, "showBannerAd - AdMob Unit IDが空です")
                }
            } else if (roll < mainAdmobBannerRatio) {
                // IMOBILE
                val mainIMOBILE_BANNER_PID = pref.getString("main_IMOBILE_BANNER_PID", this.resources.getString(R.string.main_IMOBILE_BANNER_PID))
                val mainIMOBILE_BANNER_MID = pref.getString("main_IMOBILE_BANNER_MID", this.resources.getString(R.string.main_IMOBILE_BANNER_MID))
                val mainIMOBILE_BANNER_SID = pref.getString("main_IMOBILE_BANNER_SID", this.resources.getString(R.string.main_IMOBILE_BANNER_SID))
                ImobileSdkAd.registerSpotInline(this, mainIMOBILE_BANNER_PID, mainIMOBILE_BANNER_MID, mainIMOBILE_BANNER_SID)
                ImobileSdkAd.start(mainIMOBILE_BANNER_SID)
                val adBanner = FrameLayout(this)
                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                adLayout?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                adLayout?.addView(adBanner, params)
                ImobileSdkAd.showAd(this,mainIMOBILE_BANNER_SID,adBanner,false)
            }
        }
    }

    /**
     * Handles both drawer and toolbar items; it closes the drawer and returns true for any item,
     * even one with no case below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Screens whose return changes state open through launchers; search, the store page and
        // other one-way actions use plain startActivity.
        when (item.itemId) {
            R.id.menu_item_top -> mViewPager?.currentItem = mTopPosition
            R.id.menu_item_reload -> reload()
            R.id.menu_item_keywords -> mGetKeywordsCoroutine?.execute()
            R.id.menu_item_search -> {
                val intent = Intent(application, SearchActivity::class.java)
                startActivity(intent)
            }
            R.id.menu_item_move -> toSiteSelect()
            R.id.menu_item_move_random -> random()
            R.id.menu_item_share -> share()
            R.id.menu_item_bookmark -> {
                val intent = Intent(application, BookmarkActivity::class.java)
                bookmarkActivityForResult.launch(intent)
            }
            R.id.menu_item_history -> {
                val intent = Intent(application, HistoryActivity::class.java)
                historyActivityForResult.launch(intent)
            }
            R.id.menu_item_settings -> {
                val intent = Intent(application, MyPreference::class.java)
                intent.action = Intent.ACTION_VIEW
                startForResult.launch(intent)
            }
            R.id.menu_item_ng_words -> {
                val intent = Intent(application, NgWordsActivity::class.java)
                ngWordsActivityForResult.launch(intent)
            }
            R.id.menu_item_site_list_display_setting -> showHideSetting()
            R.id.menu_item_site_list_order_setting -> orderSetting()
            R.id.menu_item_check_site_list -> {
                mGetCsvCoroutine = GetCsvCoroutine(this, true)
                mGetCsvCoroutine?.execute("check")
            }
            R.id.menu_item_review -> showReviewKaizenDialog()
            R.id.menu_item_toplay -> startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
        // Closing runs after the action starts, so the new screen opens while the drawer slides
        // shut.
        mDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Hides the "etc" group when the boolean resource showMenuEtc is false.
     */
    private fun settingMenu() {
        if (!resources.getBoolean(R.bool.showMenuEtc)) {
            mNavigationView?.menu?.findItem(R.id.etc)?.isVisible = false
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as the result API needs.
     */
    val selectTabForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    // A missing "indexPosition" extra selects page 0.
                    val position = data.extras?.getInt("indexPosition") ?: 0
                    mPosition = position
                    mViewPager?.currentItem = position
                }
            }
        }

    /**
     * Any returned data, whatever the result code, refreshes read and bookmark marks in place
     * without reloading the sites.
     */
    private val bookmarkActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data != null) invalidateViews()
        }

    private val historyActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data != null) invalidateViews()
        }

    /**
     * NG-word edits can change which items appear, so a full reload is needed rather than just a
     * redraw.
     */
    private val ngWordsActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data != null) reload()
        }

    /**
     * Used by settings, order and display screens; after any return it applies the toolbar
     * setting, then restarts this activity with its own intent so every setting is read again.
     */
    private val startForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            // Applies the toolbar setting and restarts on every return from these screens
            if (!PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    .getBoolean("show_toolBar", true)
            ) {
                mToolbar?.visibility = View.GONE
            } else {
                mToolbar?.visibility = View.VISIBLE
            }
            // The restarted screen opens on the first page.
            mTopPosition = 0
            overridePendingTransition(0, 0)
            // The flag and the zero transitions make the restart look like a redraw rather than a
            // new screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()
            overridePendingTransition(0, 0)
            // startActivity after finish relaunches with the same intent, now carrying
            // FLAG_ACTIVITY_NO_ANIMATION.
            startActivity(intent)
        }

    /**
     * Rebuilds the site list and adapter from scratch, clears the loaded marks, swaps the adapter
     * in and relinks the tabs; pull-to-refresh and NG-word changes both end here.
     */
    fun reload() {
        // Ad settings are fetched again on every reload.
        mGetSettingAdCoroutine?.execute()
        mSiteList = SiteList(this@MainActivity)
        mViewPagerAdapter = ViewPagerAdapter(this@MainActivity, mSiteList!!)
        mViewPagerAdapter?.clearAlreadyGet()
        // Saving and restoring the pager's view state around the adapter swap keeps its saved
        // state across the new adapter.
        val stateSparse = SparseArray<Parcelable>()
        mViewPager?.saveHierarchyState(stateSparse)
        mViewPager?.adapter = mViewPagerAdapter
        mViewPager?.restoreHierarchyState(stateSparse)
        // As in onCreate, tabs are relinked only when at least one site exists.
        val siteCount = mSiteList?.count ?: 0
        // pagerTabStrip
        if (siteCount > 0) {
            // Bind the tabs to the ViewPager
            tabs?.dividerColor = Color.TRANSPARENT
            tabs?.indicatorColor = Color.WHITE
            tabs?.setShouldExpand(false)
            tabs?.setUnderlineColor(Color.TRANSPARENT)
            tabs?.setViewPager(mViewPager)
        }
        // The spinner is cleared half a second later on the calling thread's looper; with no
        // looper, it is not cleared here.
        Looper.myLooper()?.let {
            Handler(it).postDelayed({ mSwipeRefreshLayout?.isRefreshing = false }, 500)
        }
    }

    /**
     * Re-reads the read and bookmark state of every item in sites already loaded, writes it onto
     * the items, then redraws each pager child.
     */
    fun invalidateViews() {
        val historyDB = HistoryDB(this)
        val bookmarkDB = BookmarkDB(this)
        val count = mSiteList?.count ?: 0
        // Sites not yet loaded are skipped, since they have no items to mark.
        for (i in 0 until count) {
            // Both databases stay open across all sites and are closed once at the end, so a
            // single pass serves every URL.
            if (mSiteList?.isAlreadyGet(i) == true) {
                val listItemCount = mSiteList?.getSite(i)?.listItemArraySize ?: 0
                for (j in 0 until listItemCount) {
                    val url = mSiteList?.getSite(i)?.getListItem(j)?.getArticleUrl() ?: ""
                    val isRead = historyDB.isRead(url)
                    val isInBookmark = bookmarkDB.isInBookmark(url)
                    mSiteList?.getSite(i)?.getListItem(j)?.setIsRead(isRead)
                    mSiteList?.getSite(i)?.getListItem(j)?.setIsInBookmark(isInBookmark)
                }
            }
        }
        historyDB.close()
        bookmarkDB.close()
        // Every child of the pager must be a ListView, or the cast below throws.
        val childCount = mViewPager?.childCount ?: 0
        for (i in 0 until childCount) {
            (mViewPager?.getChildAt(i) as ListView).invalidateViews()
        }
    }

    /**
     * Jumps to a random site other than the current one.
     */
    fun random() {
        val random = Random()
        var num: Int
        val siteCount = mSiteList?.count ?: 0
        // 移動先になる別のサイトが無い場合は何もしない
        if (siteCount < 2) return
        // Draws again until the index differs from the current page; example: with 3 sites on page
        // 1, a draw of 1 repeats and a 0 or 2 ends the loop.
        do {
            num = random.nextInt(siteCount)
        } while (num == mViewPager?.currentItem)
        mViewPager?.currentItem = num
    }

    /**
     * The current page is passed as "position", and selectTabForResult applies the returned
     * "indexPosition".
     */
    fun toSiteSelect() {
        val current = mViewPager?.currentItem ?: 0
        val intent = Intent(application, SiteListActivity::class.java)
        intent.putExtra("position", current)
        selectTabForResult.launch(intent)
    }

    /**
     * Shares a store link with a fixed text through the system chooser.
     */
    fun share() {
        // A missing share target gets its own message; any other failure shows a generic one.
        try {
            val body = "https://play.google.com/store/apps/details?id=$packageName" + " Androidアプリ " + getString(R.string.share_tag)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, body)
            share.putExtra(Intent.EXTRA_SUBJECT, " Androidアプリ " + getString(R.string.share_tag))
            startActivity(Intent.createChooser(share, getString(R.string.msg_share_file)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "共有するためのアプリが見つかりませんでした", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        } catch (e: Exception) {
            Toast.makeText(this, "失敗しました", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Opens the order screen for the current page; startForResult restarts this activity on return
     * so the new order is applied.
     */
    fun orderSetting() {
        val i = Intent(application, DragListActivity::class.java)
        i.action = Intent.ACTION_VIEW
        val position = mViewPager?.currentItem
        i.putExtra("position", position)
        startForResult.launch(i)
    }

    /**
     * Opens the show/hide screen the same way; the return also goes through the restart in
     * startForResult.
     */
    fun showHideSetting() {
        val i = Intent(application, ShowHideActivity::class.java)
        i.action = Intent.ACTION_VIEW
        val position = mViewPager?.currentItem
        i.putExtra("position", position)
        startForResult.launch(i)
    }

    // rssTabを表示非表示させるダイアログ
    fun showSiteDisplaySettingDialog() {
        // The cursor and database are closed before the dialog opens, so the dialog works only
        // from the arrays built here.
        val sitesDB = SitesDB(this)
        // users_order順、同じ場合はpointの高い順
        val c = sitesDB.query(null, null, null, "users_order, point desc", null)
        // Titles, checks and RSS addresses share one index, so row i of the dialog always maps to
        // rssAddresses[i]; with zero rows moveToFirst fails and the dialog is empty.
        val listItemNum = c.count
        val sites = arrayOfNulls<CharSequence>(listItemNum)
        val checkedItems = BooleanArray(listItemNum)
        val oldCheckedItems = BooleanArray(listItemNum)
        val rssAddresses = arrayOfNulls<String>(listItemNum)
        if (c.moveToFirst()) {
            for (i in 0 until listItemNum) {
                val title = c.getString(c.getColumnIndex("title"))
                rssAddresses[i] = c.getString(c.getColumnIndex("rss_address"))
                // Each title is drawn at 70% size.
                val spannable: Spannable = SpannableStringBuilder(title)
                spannable.setSpan(
                    RelativeSizeSpan(0.7f),
                    0,
                    title.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                sites[i] = spannable
                // A show value of 0 means hidden and any other value shown; the same value fills
                // both arrays so later edits can be compared with it.
                if (c.getInt(c.getColumnIndex("show")) == 0) {
                    checkedItems[i] = false
                    oldCheckedItems[i] = false
                } else {
                    checkedItems[i] = true
                    oldCheckedItems[i] = true
                }
                c.moveToNext()
            }
        }
        c.close()
        sitesDB.close()
        // The dialog title is italic and drawn at 70% size.
        var titleSpannable: Spannable = SpannableStringBuilder("チェックあり=表示 / チェックなし=非表示")
        titleSpannable.setSpan(StyleSpan(Typeface.ITALIC), 0, titleSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        titleSpannable.setSpan(RelativeSizeSpan(0.7f), 0, titleSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // Check changes edit checkedItems in place; oldCheckedItems keeps the starting state for
        // the comparison on OK.
        val dialog = AlertDialog.Builder(this)
            .setTitle(titleSpannable)
            .setMultiChoiceItems(sites, checkedItems) { _, which, isChecked ->
                checkedItems[which] = isChecked
            }
            .setPositiveButton("OK") { _, _ ->
                var isChange = false
                for (i in 0 until listItemNum) {
                    // Only rows whose check changed are written, each matched by its RSS address
                    // with a fresh database handle.
                    if (checkedItems[i] != oldCheckedItems[i]) {
                        isChange = true
                        val contentValues = ContentValues()
                        contentValues.put("show", if (checkedItems[i]) 1 else 0)
                        val sitesDB2 = SitesDB(this)
                        val where = "rss_address=?"
                        val args = arrayOf(rssAddresses[i])
                        sitesDB2.update(contentValues, where, args)
                        sitesDB2.close()
                    }
                }
                // Reload runs only when at least one row changed, so OK with no edits does
                // nothing.
                if (isChange) reload()
            }
            .setNegativeButton("Cancel") { _, _ -> }
            .show()
        // Scrolls the dialog list to the current pager position.
        val listViewInDialog = dialog.listView
        val position = mViewPager?.currentItem ?: 0
        listViewInDialog.setSelection(position)
    }

    /**
     * The page is read from the pager at save time, so the stored value is current even if
     * mPosition was not updated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mPosition = mViewPager?.currentItem ?: 0
        outState.putInt("mPosition", mPosition)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Without a saved value the pager goes to the top page.
        mPosition = savedInstanceState.getInt("mPosition", mTopPosition)
        mViewPager?.currentItem = mPosition
    }

    /**
     * Starts the banner refresh chain after one interval; onStart has already shown the first
     * banner and built the runnable.
     */
    override fun onResume() {
        super.onResume()
        if (mainAdRefreshInterval > 0) {
            adHandler.postDelayed(adRunnable, mainAdRefreshInterval)
        }
    }

    /**
     * Removing the runnable ends the refresh chain until the next onResume.
     */
    override fun onPause() {
        super.onPause()
        // 定期更新を停止
        adHandler.removeCallbacks(adRunnable)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Not cancelable, so the user must accept or refuse; refusing closes this activity, and the
     * agreement is stored only on accept.
     */
    private fun showUgcDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("利用規約")
            .setCancelable(false)
            .setMessage("アプリをインストールしていただきありがとうございます。\nご利用の前に「利用規約」をお読みいただき、同意してください。")
            .setNegativeButton("同意しない") { _, _ -> finish() }
            .setPositiveButton("同意する") { _, _ ->
                val pref = PreferenceManager.getDefaultSharedPreferences(this)
                val edit = pref.edit()
                edit.putBoolean("termAgreed", true)
                edit.apply()
            }
            .setNeutralButton("利用規約を読む", null)
            .show()
        // Replacing the button's click listener after show keeps the dialog open after the terms
        // page opens, so the user still has to choose.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { v ->
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://terms.example/2ch/userterms/")
            )
            startActivity(i)
        }
    }

    /**
     * "Later" does nothing, the review button opens the store page, and the neutral button leads
     * to the feedback dialog.
     */
    private fun showReviewKaizenDialog() {
        AlertDialog.Builder(this)
            .setTitle("レビューにご協力お願いします")
            .setMessage("いつもご利用ありがとうございます。\nよろしければ★5のレビューお願いします!")
            .setNegativeButton("あとで", null)
            .setPositiveButton("レビューする") { _, _ ->
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                startActivity(i)
            }
            .setNeutralButton("要望を書く") { _, _ -> showKaizenDialog() }
            .show()
    }

    /**
     * Sends typed feedback through the exception handler's background post.
     */
    private fun showKaizenDialog() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val insertView = inflater.inflate(R.layout.kaizen_dialog, null)
        val editText = insertView.findViewById<View>(R.id.kaizen_editText) as EditText
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("改善要望・ご意見はこちら")
        alertDialogBuilder.setView(insertView)
        alertDialogBuilder.setNegativeButton("Cancel") { _, _ -> }
        alertDialogBuilder.setPositiveButton("送信") { _, _ ->
            val kaizen = editText.text.toString()
            // Empty text is not sent, but the thank-you message appears either way.
            if (!TextUtils.isEmpty(kaizen)) {
                MyUncaughtExceptionHandler.postKaizenReportInBackground(kaizen)
            }
            Toast.makeText(this, "ありがとうございました", Toast.LENGTH_LONG).show()
        }
        alertDialogBuilder.create().show()
    }

    /**
     * The pull gesture reloads everything; reload clears the spinner 500 ms later.
     */
    override fun onRefresh() {
        reload()
    }

    /**
     * Every touch passes through the gesture detector first, and the result of super is returned,
     * so the detector never consumes an event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mGestureDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val SELECT_TAB = 100
        private const val REQUEST_PREFERENCE_ACTIVITY = 101
        private const val BOOKMARK_ACTIVITY = 102
        private const val HISTORY_ACTIVITY = 105
        private const val NG_WORDS_ACTIVITY = 106
    }

    /**
     * Responses of the current APS round, in the order they succeeded; the order decides ties in
     * processAdResults.
     */
    internal val adResponses: MutableList<DTBAdResponse> = ArrayList()
    /**
     * CPM of each response in the current round, keyed by the response object itself.
     */
    internal val adCpmMap: MutableMap<DTBAdResponse, Double> = LinkedHashMap()
    /**
     * Successes plus failures in the current round; reset to 0 at the start of each round.
     */
    internal var adLoadCount = 0
    /**
     * Raised once per round so callbacks can tell whether their round is still the latest.
     */
    private var adRound = 0


    /**
     * This activity is the listener given to each DTBAdView in displayAd; all of its banner events
     * are received and ignored.
     */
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
