/*
 * Tests NgWordsActivity, which keeps the NG words as one tab-separated string in the ng_words
 * preference and lists them as ListItem rows after a header and before a footer. Adding through
 * the menu or footer, editing by tap, deleting by long press and deleting all each change both the
 * string and the list. A search run afterwards through SearchActivity must leave out titles
 * holding a remaining word. A final recreate with a dialog open checks that the list comes back.
 */
package net.cynerel.base.ngwords

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import net.cynerel.base.AppTest
import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.search.SearchActivityTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NgWordsActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun words(list: ListView): List<String> {
        // The ListView wraps its adapter with header and footer views, so wrappedAdapter gives
        // only the word rows, indexed from 0.
        val rows = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until rows.count).map { (rows.getItem(it) as ListItem).title.toString() }
    }

    /** Types into the add / edit dialog and presses OK. */
    private fun enter(word: String) {
        // Idling first lets the dialog posted by the previous action show before it is looked up.
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.ng_word)!!.setText(word)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Add (menu and footer), edit, delete, delete all in "ng_words"; a search drops titles holding a word. */
    @Test
    fun editsTheTabSeparatedWordsAndSearchesDropMatchingTitles() {
        val activity = Robolectric.buildActivity(NgWordsActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val toolbar = activity.findViewById<Toolbar>(R.id.ng_words_tool_bar)!!
        val list = activity.findViewById<ListView>(R.id.ng_words_list)!!

        toolbar.menu.performIdentifierAction(R.id.ng_words_menu_add, 0)
        enter("猫")
        // The footer sits at the last position, count - 1.
        list.performItemClick(activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1))
        enter("サヨナラ")
        // Words are joined with a tab, in the order they were added.
        assertEquals("猫\tサヨナラ", prefs.getString("ng_words", null))
        assertEquals(listOf("猫", "サヨナラ"), words(list))

        // A tap edits the word in place.
        val first = list.getChildAt(1 - list.firstVisiblePosition)
        // Position 1 is the first word, because the header takes position 0.
        list.performItemClick(first, 1, list.getItemIdAtPosition(1))
        enter("ホームラン")
        assertEquals("ホームラン\tサヨナラ", prefs.getString("ng_words", null))
        // The row view itself is the TextView, and it shows the edited word.
        assertEquals("ホームラン", (first as TextView).text.toString())
        assertEquals(listOf("ホームラン", "サヨナラ"), words(list))
        // A long press on the footer deletes nothing.
        assertFalse(list.onItemLongClickListener.onItemLongClick(list, activity.footerView, list.count - 1, list.getItemIdAtPosition(list.count - 1)))

        // A long press and Yes delete it.
        list.onItemLongClickListener.onItemLongClick(list, first, 1, list.getItemIdAtPosition(1))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // With the first word gone, the string is the one remaining word with no tab.
        assertEquals("サヨナラ", prefs.getString("ng_words", null))
        assertEquals(listOf("サヨナラ"), words(list))

        // The search leaves out the title holding the word.
        SearchActivityTest.seedSportsSite(activity)
        // サヨナラ is still an NG word, so the expected results are BASEBALL minus the title that
        // contains it.
        val search = SearchActivityTest.search("野球")
        assertEquals(SearchActivityTest.BASEBALL.filter { "サヨナラ" !in it },
            AppTest.titles(search.findViewById(R.id.search_list)!!))

        toolbar.menu.performIdentifierAction(R.id.menu_item_delete_all, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Delete all leaves an empty string under ng_words, not a missing key.
        assertEquals("", prefs.getString("ng_words", null))
        assertEquals(emptyList<String>(), words(list))

        // Recreated with the add dialog open (a rotation), the screen comes back with its words.
        prefs.edit().putString("ng_words", "猫").commit()
        val controller = Robolectric.buildActivity(NgWordsActivity::class.java).setup()
        controller.get().findViewById<Toolbar>(R.id.ng_words_tool_bar)!!.menu.performIdentifierAction(R.id.ng_words_menu_add, 0)
        idle()
        // recreate destroys and rebuilds the activity while the add dialog is open, and the words
        // are read back from the preference.
        controller.recreate()
        assertEquals(listOf("猫"), words(controller.get().findViewById(R.id.ng_words_list)!!))
    }
}
