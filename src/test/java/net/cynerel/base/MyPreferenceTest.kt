/*
 * Walks MyPreference's settings fragment one preference at a time, all in one test, through the
 * activity and fragment fields that the helpers share. Order matters: the theme restart, history
 * trimming, site list reset, show-all and check, clearing search history, bookmark export and
 * import, and last the toolbar switch that returns to MainActivity. choose stores a value only
 * when the preference's change listener accepts it, as the list dialog does. clickAndConfirm
 * presses a preference and then the positive button of its confirmation dialog. pick answers the
 * latest started-for-result request with a document Uri.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SearchRecentSuggestionsProvider
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.SearchRecentSuggestions
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import java.io.File

import net.cynerel.base.history.HistoryDB
import net.cynerel.base.search.SearchSuggestionProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyPreferenceTest {
    /**
     * Set inside the test before any helper runs; a helper called earlier would throw because the
     * field is uninitialized.
     */
    private lateinit var activity: MyPreference
    private lateinit var fragment: PreferenceFragmentCompat

    /** What a ListPreference's dialog does with a picked entry. */
    private fun choose(key: String, value: String) {
        val preference = fragment.findPreference<ListPreference>(key)!!
        // As with the real dialog, the value is kept only when the change listener returns true.
        if (preference.callChangeListener(value)) preference.value = value
        idle()
    }

    private fun clickAndConfirm(key: String) {
        fragment.findPreference<Preference>(key)!!.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Plays the document picker: answers the screen's latest request with the document. */
    private fun pick(document: Uri) {
        // Takes the most recent request started for a result, which is the one the export or
        // import just made.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Counts the site rows that match where; a where of "1" matches every row.
     */
    private fun sites(where: String) = SitesDB(activity).run { query(null, where, null, null, null).use { it.count }.also { close() } }

    /** The settings screen; each preference changes what its reader does. */
    @Test
    fun eachPreferenceChangesWhatItsReaderDoes() {
        val main = AppTest.startMainActivity()
        main.onNavigationItemSelected(main.mNavigationView!!.menu.findItem(R.id.menu_item_settings))
        // Settings is started for a result. The same intent builds MyPreference here and is later
        // handed to backToMain.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        activity = Robolectric.buildActivity(MyPreference::class.java, request).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        // Theme: the screen restarts and paints its bar with the new theme.
        choose("theme_setting", "MyCustomTheme.Dark")
        // Choosing a theme restarts the screen; the next started intent is built into the new
        // activity, whose toolbar is checked.
        val restarted = Robolectric.buildActivity(MyPreference::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(0xFF37474F.toInt(), (restarted.findViewById<Toolbar>(R.id.pref_toolbar).background as ColorDrawable).color)

        // History size: the oldest rows beyond the new size go at once.
        HistoryDB(activity).close()
        activity.openOrCreateDatabase("history", 0, null).use {
            // The recursive query counts from 1 to 1001 and inserts one row for each number.
            it.execSQL("with recursive n(i) as (select 1 union all select i + 1 from n where i < 1001) " +
                "insert into isReadTable (article_title, article_address) select 't' || i, 'http://a.example/' || i from n")
        }
        // With 1001 rows and a size of 1000, the single oldest row by _id goes. The first row left
        // is therefore the one numbered 2.
        choose("history_size", "1000")
        assertEquals("1000", prefs.getString("history_size", null))
        HistoryDB(activity).query(null, null, null, "_id", null).use {
            assertEquals(1000, it.count)
            it.moveToFirst()
            assertEquals("http://a.example/2", it.getString(it.getColumnIndex("article_address")))
        }

        // Site list reset: the seeds and the CSV's sites, its xxx site hidden; show all; check brings back a lost site.
        clickAndConfirm("site_list_reset")
        // The reset finishes asynchronously, so the row count is polled.
        AppTest.waitUntil("the reset site list") { sites("1") == 9 }
        assertEquals(2, sites("show = 0"))
        // Show-all is checked straight after the click, with no wait.
        clickAndConfirm("display_all_site")
        assertEquals(0, sites("show = 0"))
        // Deleting one site leaves 8 rows; the check is expected to add it back, giving 9.
        SitesDB(activity).run { delete("http://feeds.example/rss/anime.xml"); close() }
        assertEquals(8, sites("1"))
        fragment.findPreference<Preference>("site_list_check")!!.performClick()
        AppTest.waitUntil("the checked site list") { sites("1") == 9 }

        // Search history: cleared.
        val suggestions = Uri.parse("content://${SearchSuggestionProvider.AUTHORITY}/suggestions")
        SearchRecentSuggestions(activity, SearchSuggestionProvider.AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
            .saveRecentQuery("猫", null)
        // The query is saved asynchronously, so the test waits until the provider returns it.
        AppTest.waitUntil("the saved query") { activity.contentResolver.query(suggestions, null, null, null, null)!!.use { it.count } == 1 }
        clickAndConfirm("searchHistoryDelete")
        assertEquals(0, activity.contentResolver.query(suggestions, null, null, null, null)!!.use { it.count })

        // Bookmarks: all 101 exported to the picked file, then imported back from it, commas in titles kept.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val bookmarks = BookmarkDB(activity)
        // Each title contains a comma, so the CSV has to quote its fields for the commas to
        // survive the round trip.
        for (i in 1..101) bookmarks.insert("記事$i,速報", "http://vip-sokuho.example/$i.html", "2026/12/17", "VIP速報まとめ", "http://vip-sokuho.example/")
        val document = Uri.fromFile(File(activity.cacheDir, "bookmarks.csv"))
        clickAndConfirm("exportBookmark")
        pick(document)
        AppTest.waitUntil("the export") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.saved) }
        val rows = File(document.path!!).readLines()
        assertEquals(101, rows.size)
        // Every field is quoted and the line ends with a trailing comma; the comma inside the
        // quoted title is kept.
        assertEquals("\"記事101,速報\",\"http://vip-sokuho.example/101.html\",\"2026/12/17\",\"VIP速報まとめ\",\"http://vip-sokuho.example/\",", rows.last())
        // All bookmarks are deleted so that the import's count starts from zero.
        bookmarks.deleteAll()
        clickAndConfirm("importBookmark")
        pick(document)
        // The same BookmarkDB stays open through the export and import, and is closed after the
        // last check.
        AppTest.waitUntil("the import") { bookmarks.query(null, null, null, null, null).use { it.count } == 101 }
        assertEquals("記事101,速報", bookmarks.query(null, "article_address = ?", arrayOf("http://vip-sokuho.example/101.html"), null, null)
            .use { it.moveToFirst(); it.getString(it.getColumnIndex("article_title")) })
        bookmarks.close()

        // Toolbar off, then back: the main screen restarts without its toolbar.
        fragment.findPreference<CheckBoxPreference>("show_toolBar")!!.performClick()
        assertEquals(View.GONE, AppTest.backToMain(main, request, activity).findViewById<Toolbar>(R.id.tool_bar).visibility)
    }
}
