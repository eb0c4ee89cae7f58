/*
 * Shows a screen for editing a list of NG words, all kept as one tab-separated string under the
 * shared preference "ng_words". Loading splits that string into ListItem rows for the adapter, and
 * every add, edit or delete writes the string back in step with the adapter. A header row sits at
 * list position 0, so the row at list position p is the word at index p-1 in the stored string.
 * Tapping the footer or the menu opens an add dialog, tapping a row opens an edit dialog, and a
 * long press asks before deleting.
 */
package net.cynerel.base.ngwords

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter

class NgWordsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Backs mAdapter, so adding to or removing from the adapter also changes this list.
     */
    private lateinit var mItems: ArrayList<ListItem>
    private lateinit var mAdapter: NgWordsListAdapter

    private var mDrawerLayout: DrawerLayout? = null
    private var mSearchView: SearchView? = null

    /**
     * Read from the "oneHand" preference; when set, a tall empty header pushes the words further
     * down the screen.
     */
    private var inOneHandMode = false
    private var offset : Int = 0

    private var searchWord = ""

    private var toolbar: Toolbar? = null
    private var navigationView: NavigationView? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    private var listView: ListView? = null
    var footerView: View? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The add and edit dialogs hold this instance's list and views, and they cannot be built
        // again without them, so a recreated screen starts without them.
        super.onCreate(null)

        val context: Context = this
        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        // The saved name is looked up as a style resource of this package, so it must match a
        // declared style; the default name is used when nothing is saved.
        val theme: String? = preference.getString("theme_setting", "MyCustomTheme.Light")

        setTheme(resources.getIdentifier(theme, "style", packageName))
        setContentView(R.layout.ng_words)
        toolbar = findViewById(R.id.ng_words_tool_bar)!!

        // Leaving through the toolbar arrow returns RESULT_OK with the launching intent, the same
        // as the back key.
        toolbar!!.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar!!.setNavigationOnClickListener {
            setResult(RESULT_OK, intent)
            finish()
        }

        toolbar!!.setTitle(getString(R.string.ngWordsTitle))

        toolbar!!.inflateMenu(R.menu.ng_words_menu)
        // Toolbar menu items go through the drawer's handler, so both give the same add and
        // delete-all actions.
        toolbar!!.setOnMenuItemClickListener { item ->
            onNavigationItemSelected(item)
            false
        }

        mDrawerLayout = findViewById(R.id.ng_words_drawer_layout)
        navigationView = findViewById(R.id.ng_words_navigation_view)
        navigationView!!.setNavigationItemSelectedListener(this)

        listView = findViewById(R.id.ng_words_list)
        mItems = ArrayList<ListItem>()
        mAdapter = NgWordsListAdapter(context, mItems)

        inOneHandMode = preference.getBoolean("oneHand", false)

        // The header cannot be selected and is 0 px high unless one-hand mode is on, but it still
        // takes list position 0, which is why every word index below is position - 1.
        val headerTextView = TextView(context)
        headerTextView.setText("")
        headerTextView.setHeight(0)
        listView!!.addHeaderView(headerTextView, null, false)
        if (inOneHandMode) {
            headerTextView.setHeight(400)
            // Selecting position 1 scrolls the list so that the first word, not the tall header,
            // is at the top.
            listView!!.setSelection(1)
        }

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.ng_words_footer, null)
        // The footer is selectable, and since its item id is negative, tapping it opens the add
        // dialog.
        listView!!.addFooterView(footerView, null, true)
        listView!!.setAdapter(mAdapter)

        setOnItemClickListener(listView, context)

        ngWordsList()
    }

    /**
     * Adds one row per tab-separated piece of the stored string; nothing is added when the
     * preference is missing or empty.
     */
    fun ngWordsList () {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        val ngWords = preference.getString("ng_words", "")      // NGワードがあれば取得

        if (ngWords.toString() != "") {                        // NGワードあり
            // For example, "foo\tbar" becomes rows "foo" and "bar" at list positions 1 and 2.
            val ngWordsList = ngWords.toString().trim().split("\t").toMutableList()  // NGワードリストを生成
            if (ngWordsList.size > 0) {                 // リストがあればリストを表示用に生成
                for (i in 0 until ngWordsList.size) {
                    val listItem = ListItem()
                    listItem.setTitle(ngWordsList[i])
                    mAdapter.add(listItem)              // リストに追加（表示）
                }
            }
            if (inOneHandMode) listView!!.setSelection(1)
        }
    }

    /**
     * Returns RESULT_OK with the launching intent before finishing.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Removes the row at position from the adapter that the list wraps, but leaves the stored
     * "ng_words" string unchanged.
     */
    fun delete(url : String?, listView: ListView, position : Int) {
        val adapter = listView.adapter as HeaderViewListAdapter
        val rssListAdapter = adapter.wrappedAdapter as RssListAdapter
        val item = listView.getItemAtPosition(position) as ListItem

        rssListAdapter.remove(item)
    }

    /**
     * Returns true whatever was chosen, and the drawer is closed after any item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.ng_words_menu_add) {
            val ngDialog = AddNgWordsDialogFragment(mAdapter)
            ngDialog.show(supportFragmentManager, "simple")
        } else if (id == R.id.menu_item_delete_all) {
            deleteAllDialogShow()
        }
        mDrawerLayout!!.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * The base class is still called, but its result is ignored and true is returned.
     */
    override fun onOptionsItemSelected (item : MenuItem) : Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId

        if (id == R.id.ng_words_menu_add) {
            val ngDialog = AddNgWordsDialogFragment(mAdapter)
            ngDialog.show(supportFragmentManager, "simple")
        } else if (id == R.id.menu_item_delete_all) {
            deleteAllDialogShow()
        }

        return true
    }

    /**
     * Clears the list only after the user confirms with Yes; Cancel does nothing.
     */
    private fun deleteAllDialogShow() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert) // アイコン
            .setTitle("削除の確認")              // タイトル
            .setMessage("すべてのNGワードを削除します")               // メッセージ
            .setPositiveButton("Yes") { _, _ ->
                deleteAll(listView) // ＯＫボタン押下時の処理
            }
            .setNegativeButton("Cancel") { _, _ ->
            }
            .show()
    }

    /**
     * Clears the adapter and stores an empty string, so the next load shows no rows.
     */
    fun deleteAll(listView: ListView?) {
        val adapter = listView!!.adapter as HeaderViewListAdapter
        val ngWordsListAdapter = adapter.wrappedAdapter as NgWordsListAdapter

        ngWordsListAdapter.clear()

        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        preference.edit().putString("ng_words", "").apply()
    }

    companion object {
        /**
         * Static, so the dialog fragments can reach it; pActivity must be a FragmentActivity,
         * because both dialogs are shown through its support fragment manager.
         */
        fun setOnItemClickListener(pListView : ListView?, pActivity : Context) {
            pListView!!.setOnItemClickListener { parent, view, position, id ->
                if (id < 0) {   // ヘッダー／フッター
                    val adapter = pListView.adapter as HeaderViewListAdapter
                    val ngWordsListAdapter = adapter.wrappedAdapter as NgWordsListAdapter
                    val ngDialog = AddNgWordsDialogFragment(ngWordsListAdapter)
                    ngDialog.show((pActivity as FragmentActivity).supportFragmentManager, "simple")
                } else {        // それ以外（リスト部分）
                    val listView: ListView = parent as ListView
                    val item = listView.getItemAtPosition(position) as ListItem
                    val ngWord = item.title as String

                    // The tapped row view and its position go to the dialog, so it can update that
                    // row in place and write to index position - 1.
                    val ngDialog = EditNgWordsDialogFragment(ngWord, position, view, listView)
                    ngDialog.show((pActivity as FragmentActivity).supportFragmentManager, "simple")
                }
            }

            pListView.setOnItemLongClickListener { parent, view, position, id ->
                if (id < 0) return@setOnItemLongClickListener false   // ヘッダー／フッター
                val item = pListView.getItemAtPosition(position) as ListItem
                val ngWord = item.title as String

                AlertDialog.Builder(pActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert) // アイコン
                    .setTitle("削除")              // タイトル
                    .setMessage("「$ngWord」を削除します")               // メッセージ
                    .setPositiveButton("Yes") { _, _ ->
                        delete(pListView, pActivity, position) // ＯＫボタン押下時の処理
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                    }
                    .show()

                true
            }
        }

        /**
         * Removes the word from both the stored string and the adapter; position is a list
         * position, header included.
         */
        fun delete(pListView: ListView?, pActivity: Context?, position: Int) { // NGワードの削除
            val preference = PreferenceManager.getDefaultSharedPreferences(pActivity!!)
            val ngWords = preference.getString("ng_words", null) // NGワードがあれば取得

            let {
                val ngWordsList = ngWords.toString().trim().split("\t").toMutableList() // NGワードリストを生成
                // Position 1, the first word, removes index 0; for example, "a\tb\tc" with
                // position 2 becomes "a\tc".
                ngWordsList.removeAt(position - 1) // 指定のリストからの削除
                preference.edit().putString("ng_words", ngWordsList.joinToString("\t")).apply() // ngwordsにリストを戻す
            }

            val adapter = pListView!!.adapter as HeaderViewListAdapter
            val ngWordsListAdapter = adapter.wrappedAdapter as NgWordsListAdapter
            // The row is looked up only after the string is saved, and then removed from the
            // adapter, so both stay in the same order.
            val item = pListView.getItemAtPosition(position) as ListItem

            ngWordsListAdapter.remove(item)
        }
    }

    /**
     * Adds one word to the list and to the stored string; an empty entry is ignored.
     */
    class AddNgWordsDialogFragment(private val mAdapter: NgWordsListAdapter?) : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.ng_words_edit_dialog, null)
            val editText = view.findViewById<EditText>(R.id.ng_word)
            editText.setText("")
            builder.setView(view)
                .setTitle("追加")
                .setPositiveButton("OK") { dialog, which ->
                    // 指定されたダイアログでOKがクリックされた場合に処理を行う
                    if (editText.text.toString() != "") {
                        val ngWord = ListItem()
                        ngWord.setTitle(editText.text.toString())
                        mAdapter!!.add(ngWord)

                        val preference = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                        val ngWords = preference.getString("ng_words", "")      // NGワードがあれば取得

                        // With an empty store, the word is saved alone, because splitting "" and
                        // appending would leave a leading tab.
                        if (ngWords.toString() != "") {
                            // For example, "a\tb" with new word "c" is saved as "a\tb\tc", which
                            // matches the new last row.
                            val ngWordsList = ngWords.toString().split("\t").toMutableList()
                            ngWordsList.add(editText.text.toString())
                            preference.edit().putString("ng_words", ngWordsList.joinToString("\t")).apply()
                        } else {
                            preference.edit().putString("ng_words", editText.text.toString()).apply()
                        }
                    }
                }
                .setNegativeButton("Cancel") { _, _ ->
                }
            editText.requestFocus()
            // The keyboard is requested 150 ms later, after focus has been asked for, rather than
            // straight away while the dialog is still being built.
            Handler(Looper.getMainLooper()).postDelayed ( { showKeyboard(editText) }, 150)
            return builder.create()
        }

        /**
         * Shows the soft keyboard for view; nothing happens if no input method service is
         * returned.
         */
        fun showKeyboard(view : EditText) {
            val context : Context = view.context
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Edits or deletes the word at the given list position, using the tapped row view to show the
     * change at once.
     */
    class EditNgWordsDialogFragment(private val ngWord : String, private val position: Int, private val rowView: View, private val listView: ListView) : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.ng_words_edit_dialog, null)
            val editText = view.findViewById<EditText>(R.id.ng_word)
            editText.setText(ngWord)
            builder.setView(view)
                .setTitle("編集")
                .setPositiveButton("OK") {dialog, which ->
                    val value : Editable? = editText.text
                    // Each row view holds a TextView tagged "titleTextView". It is updated
                    // directly, and the row's item too, so a redraw shows the new word.
                    val titleTextView = this.rowView.findViewWithTag("titleTextView") as TextView
                    // The shown text and the ListItem title are both set, so the row is right now
                    // and after the adapter redraws.
                    titleTextView.text = value.toString()
                    (this.listView.getItemAtPosition(this.position) as ListItem).setTitle(value.toString())

                    val preference = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    // With nothing stored there is no index to replace, so only the list rows
                    // change.
                    val ngWords = preference.getString("ng_words", "").toString()

                    if (ngWords != "") {                        // NGワードあり
                        val ngWordsList = ngWords.trim().split("\t").toMutableList()  // NGワードリストを生成
                        // For example, editing the row at position 3 replaces index 2 of the split
                        // string.
                        ngWordsList[this.position - 1] = value.toString()
                        preference.edit().putString("ng_words", ngWordsList.joinToString("\t")).apply()
                    }
                }
                .setNegativeButton("Cancel") { dialog, which ->

                }
                .setNeutralButton("削除") { dialog, which ->
                    delete(this.listView, this.activity, this.position)
                }

            editText.requestFocus()
            Handler(Looper.getMainLooper()).postDelayed ( { showKeyboard(editText) }, 150)
            return builder.create()
        }

        /**
         * Shows the soft keyboard for view; nothing happens if no input method service is
         * returned.
         */
        fun showKeyboard(view : EditText) {
            val context : Context = view.context
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
