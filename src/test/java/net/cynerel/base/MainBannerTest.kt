/*
 * Exercises the banner in adViewBelow, whose child is either an AdMob AdView or an Amazon
 * DTBAdView. Each test starts MainActivity against the content server and then drives the ad logic
 * directly. They let the refresh timer run, cycle lifecycle calls, fill adResponses and adCpmMap
 * by hand before processAdResults, or read CPM CSVs from assets. One of those CSVs comes from a
 * temporary APK added to a fresh AssetManager.
 */
package net.cynerel.base

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.widget.LinearLayout

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.google.android.gms.ads.AdView

import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import net.cynerel.base.util.readCsvWithOpenCSV

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The main banner below the tabs: Amazon bids ranked by the CPM CSV, AdMob fallback, refresh. */
@RunWith(RobolectricTestRunner::class)
class MainBannerTest {
    /**
     * getChildAt(0) is the ad currently shown; the tests check its class to tell which network won
     * the slot.
     */
    private fun banner(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.adViewBelow).getChildAt(0)

    @Test
    fun failedBidsFallBackToAdMobAndTheRefreshUsesTheServerUnitId() {
        val activity = AppTest.startMainActivity()
        // First start: Amazon ratio 100; the stand-in's bids all fail, so AdMob takes the slot.
        assertTrue(banner(activity) is AdView)
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        // The unit id is compared only after the settings sync has written main_admob_unit_id.
        AppTest.waitUntil("the settings") { pref.contains("main_admob_unit_id") }
        // The refresh (mainAdRefreshInterval, 20 s before the settings arrive) reads the synced unit id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("ca-app-pub-0000000000000000/0000000001", (banner(activity) as AdView).adUnitId)
    }

    @Test
    fun afterRestartsADrawerCloseSchedulesOneRefresh() {
        val activity = AppTest.startMainActivity()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Two full pause, stop, start and resume cycles come before the drawer close; the count
        // below checks that these restarts do not add extra refreshes.
        repeat(2) {
            instrumentation.callActivityOnPause(activity)
            instrumentation.callActivityOnStop(activity)
            instrumentation.callActivityOnStart(activity)
            instrumentation.callActivityOnResume(activity)
        }
        val drawer = activity.findViewById<DrawerLayout>(R.id.main_drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        drawer.closeDrawer(GravityCompat.START, false)
        // Clearing the log here leaves only the messages from the 20 s window that follows.
        ShadowLog.clear()
        // 20000 ms is one 20 s refresh interval, so exactly one draw is expected in this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000))
        // showBannerAdAll logs its draw once per refresh.
        assertEquals(1, ShadowLog.getLogsForTag("AdMob").count { it.msg.startsWith("ランダム値") })
    }

    @Test
    fun bestBidShowsADTBAdViewOnlyAtOrAboveTheMinimumCpm() {
        val activity = AppTest.startMainActivity()
        // Replaces the collected responses with one per price point, prices each from
        // mAmazonApsCpmMap, and then lets processAdResults pick the best.
        fun bids(vararg pricePoints: String) {
            activity.adResponses.clear()
            activity.adCpmMap.clear()
            for (p in pricePoints) {
                val response = DTBAdResponse(p, "bid-$p")
                activity.adResponses.add(response)
                // getValue throws for a price point missing from the CSV map, so only p1 to p6 can
                // be used here.
                activity.adCpmMap[response] = activity.mAmazonApsCpmMap.getValue(p)
            }
            activity.processAdResults()
        }
        bids("p1", "p4", "p2")   // 0.05, 0.30, 0.10 against mainAmazonCpmMin 0.1
        assertTrue(banner(activity) is DTBAdView)
        bids("p1")               // 0.05
        assertTrue(banner(activity) is AdView)
        bids("p2")               // 0.10: equal to the minimum is enough
        assertTrue(banner(activity) is DTBAdView)
    }

    @Test
    fun cpmCsvIsReadIntoAMapSkippingBadRowsAndMissingFiles() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(
            mapOf("p1" to 0.05, "p2" to 0.10, "p3" to 0.20, "p4" to 0.30, "p5" to 0.50, "p6" to 1.00),
            readCsvWithOpenCSV(context, "amazon_aps_cpm_main.csv"))
        // A missing asset gives an empty map rather than an exception.
        assertEquals(emptyMap<String, Double>(), readCsvWithOpenCSV(context, "no_such.csv"))

        val apk = File.createTempFile("cpm", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/bad.csv"))
            // The rows are a header, a good row, one with no cpm, one padded with spaces, and one
            // with an empty cpm. Only p1 and the trimmed p3 survive.
            it.write("price,cpm\np1,0.05\np2\n p3 , 0.2 \np4,\n".toByteArray())
        }
        // The new AssetManager, with the temporary APK added, serves assets/bad.csv. The wrapper
        // hands it to readCsvWithOpenCSV in place of the app's own assets.
        val assets = AssetManager()
        assets.addAssetPath(apk.path)
        val withBadRows = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        assertEquals(mapOf("p1" to 0.05, "p3" to 0.2), readCsvWithOpenCSV(withBadRows, "bad.csv"))
    }
}
