/*
 * Covers MainActivity's first start, the terms dialog's decline, the theme and night mode taken
 * from preferences, and the site list a fresh install builds. The first two tests call
 * AppTest.startServer and build the activity themselves, so the terms dialog is still up and
 * preferences saved beforehand are read during creation. The last test uses
 * AppTest.startMainActivity, then checks the tab strip and the rows of SitesDB. The default night
 * mode is held by AppCompatDelegate for the whole process, so it is reset after every test.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import com.astuetz.PagerSlidingTabStrip

import org.junit.After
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

/** The terms dialog's decline, theme and night mode, and the first-run site list. */
@RunWith(RobolectricTestRunner::class)
class MainStartTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun resetNightMode() {
        // Without this reset, the night mode set by the theme test would carry into later tests in
        // the same process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun declineFinishesWithoutAgreeing() {
        AppTest.startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("termAgreed", false))
    }

    @Test
    fun themeAndNightModeFromPreferences() {
        // Saved before the activity is built, so that its creation applies this theme and this
        // system setting.
        prefs.edit().putString("theme_setting", "MyCustomTheme.Dark").putString("theme_system_setting", "Light").commit()
        AppTest.startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val value = TypedValue()
        // With resolveRefs true, the attribute is followed to its final color, which ends up in
        // value.data.
        activity.theme.resolveAttribute(android.R.attr.colorPrimary, value, true)
        assertEquals(0xFF37474F.toInt(), value.data)
        activity.theme.resolveAttribute(R.attr.readBackground, value, true)
        assertEquals(0xFF424242.toInt(), value.data)
        // The system setting Light is expected to switch night mode off for the whole app.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun firstRunTabsAreTheCsvsVisibleSites() {
        val activity = AppTest.startMainActivity()
        // Both pages the pager builds first load their feeds at the same time, on a fresh install.
        AppTest.waitUntil("the rows of both first pages") {
            // Both pages must be built and each must hold more than three entries before the tabs
            // and rows are read.
            activity.mViewPager!!.childCount == 2 &&
                (0 until 2).all { ((activity.mViewPager!!.getChildAt(it) as ListView).adapter?.count ?: 0) > 3 }
        }
        // The strip's first child is the LinearLayout that holds one TextView per tab, in tab
        // order.
        val strip = (activity.findViewById<PagerSlidingTabStrip>(R.id.tabs).getChildAt(0) as LinearLayout)
        val tabs = (0 until strip.childCount).map { (strip.getChildAt(it) as TextView).text.toString() }
        // 特選 is seeded hidden, 深夜の雑談所 is tagged xxx (hidden), 閉鎖まとめアーカイブ xxxxx (dropped).
        assertEquals(listOf("最新記事一覧", "最近の人気記事", "VIP速報まとめ", "ゲーム攻略まとめ, 本館", "スポーツ実況まとめ",
            "筋トレ部", "アニメ感想ログ"), tabs)
        val db = SitesDB(activity)
        // A null selection reads every row. If a title appears twice, the map keeps the show value
        // of the later row.
        val c = db.query(arrayOf("title", "show"), null, null, null, null)
        val shown = HashMap<String, Int>()
        while (c.moveToNext()) shown[c.getString(0)] = c.getInt(1)
        c.close()
        db.close()
        assertEquals(0, shown["深夜の雑談所"])
        assertEquals(0, shown["特選"])
        assertFalse(shown.containsKey("閉鎖まとめアーカイブ"))
        // The count covers hidden sites too, so it includes both sites with show 0.
        assertEquals(9, shown.size)
    }
}
