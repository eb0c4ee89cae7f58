package net.cynerel.base

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * GetSettingCoroutine, GetSettingAdCoroutine and AdIdCoroutine (started by MainActivity.setting)
 * put the server's values (stubs/server/data/settings.txt, ads.tsv) into the preferences, under the
 * names and types their readers use.
 */
@RunWith(RobolectricTestRunner::class)
class SettingSyncTest {
    @Test
    fun startCopiesServerSettingsAdListAndAdIdIntoPreferences() {
        val activity = AppTest.startMainActivity()
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        AppTest.waitUntil("the settings, the ad list and the advertising ID") {
            pref.contains("main_admob_unit_id") && pref.contains("a8JsonList") && pref.contains("advertisingID")
        }
        // Read as MainActivity, WebViewActivity, RssParserCoroutine and MyRequest read them.
        assertEquals("ca-app-pub-0000000000000000/0000000001", pref.getString("main_admob_unit_id", null))
        assertEquals("0.1", pref.getString("mainAmazonCpmMin", null))
        assertEquals("00000000-0000-4000-8000-000000000001", pref.getString("mainApsSlotUUID", null))
        assertEquals(10, pref.getInt("timeToReview", 0))
        assertEquals(50, pref.getInt("mainAdmobBannerRatio", 0))
        assertEquals(600000, pref.getInt("listAdRefreshInterval", 0))
        assertEquals(20, pref.getInt("listAdFirstPosition", 0))
        assertEquals("http://service-one.example|http://service-two.example", pref.getString("domains", null))

        // The A8 list, read back by RssListAdapter: the three rows of ads.tsv and the list A8 ratio.
        val adapter = RssListAdapter(activity, mutableListOf(), false)
        assertEquals(3, adapter.sizeA8Ad)
        assertEquals(10, adapter.listA8Ratio)
        assertEquals(3, pref.getInt("numOfListAd", 0))
        // Play services are not available here: the ID is stored empty.
        assertEquals("", pref.getString("advertisingID", null))
    }
}
