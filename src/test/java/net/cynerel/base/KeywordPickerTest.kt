package net.cynerel.base

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Looper

import net.cynerel.base.search.SearchActivity

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The keyword picker lists the saved keywords, saves the server's fresh ones, and a pick searches. */
@RunWith(RobolectricTestRunner::class)
class KeywordPickerTest {
    @Test
    fun pickerShowsSavedKeywordsAndAPickOpensTheSearch() {
        val activity = AppTest.startMainActivity()
        val saved = activity.getSharedPreferences("keywordSetting", Context.MODE_PRIVATE)

        // Nothing saved yet: the built-in keywords; meanwhile the server's list is saved.
        activity.mNavigationView!!.menu.performIdentifierAction(R.id.menu_item_keywords, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("画像", ShadowAlertDialog.getLatestAlertDialog().listView.adapter.getItem(0))
        AppTest.waitUntil("the fresh keywords") { saved.getString("jsonData", "") != "" }
        // keywords.txt candidates by hits in articles.tsv; 野球 is the most frequent.
        assertEquals("野球", JSONArray(saved.getString("jsonData", "")).getString(0))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        activity.mNavigationView!!.menu.performIdentifierAction(R.id.menu_item_keywords, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("野球", dialog.listView.adapter.getItem(0))
        shadowOf(dialog).clickOnItem(0)
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals(Intent.ACTION_SEARCH, search.action)
        assertEquals("野球", search.getStringExtra(SearchManager.QUERY))
    }
}
