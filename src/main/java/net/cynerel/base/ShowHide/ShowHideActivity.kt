/*
 * Shows site rows read from SitesDB, sorted by users_order and then by descending point, so the
 * user can switch each site's visibility through the switches in ShowHideAdapter. onCreate applies
 * the saved theme, connects the toolbar and the navigation drawer to onNavigationItemSelected,
 * fills the adapter from a cursor and can scroll to a "position" extra. The menu actions jump to
 * the top or bottom of the list, search titles through a text dialog and findAndShowDialog, or
 * mark every site as shown after a confirmation. That last action reloads the list through refresh
 * so it matches the database again.
 */
package net.cynerel.base.ShowHide

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import net.cynerel.base.R
import net.cynerel.base.SitesDB
import net.cynerel.base.StringConvert

class ShowHideActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var SWIPE_MIN_DISTANCE: Int = 150

    private var mAdapter: ShowHideAdapter? = null

    private var mDrawerLayout: DrawerLayout? = null

    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var navigationView: NavigationView? = null
    private var mListView: ShowHideView? = null

    private var gestureDetector: GestureDetector? = null
    private var isPanningDetect: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        // The theme name falls back to the defaultTheme string and is written back, so the
        // preference holds a value from then on. getIdentifier turns that name into a style
        // resource, and setTheme has to run before setContentView for the inflated views to pick
        // it up.
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val theme = prefs.getString("theme_setting", defaultTheme)
        editor.putString("theme_setting", theme).commit()
        setTheme(resources.getIdentifier(theme, "style", packageName))

        setContentView(R.layout.show_hide_activity)
        val toolbar = findViewById<View>(R.id.show_hide_toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar.title = "表示・非表示設定"
        toolbar.subtitle = ""
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.show_hide_list_menu)
        // Toolbar menu items go to the same handler as the drawer items; the listener returns
        // false once they are handled.
        toolbar.setOnMenuItemClickListener { item ->
            onNavigationItemSelected(item)
            false
        }
        mDrawerLayout = findViewById<View>(R.id.show_hide_layout) as DrawerLayout
        navigationView = findViewById<View>(R.id.show_hide_navigation_view) as NavigationView
        // Taps on drawer menu items arrive at onNavigationItemSelected on this activity.
        navigationView!!.setNavigationItemSelectedListener(this)
        mAdapter = ShowHideAdapter(context)
        mListView = findViewById<View>(R.id.show_hide_list) as ShowHideView
        mListView!!.adapter = mAdapter
        val sitesDB = SitesDB(context)
        val cursor = sitesDB.query(null, null, null, "users_order, point desc", null)
        // moveToFirst is only tried when the cursor has rows. Each row becomes a ShowHideItem that
        // carries its integer show flag, which the adapter reads as 0 for hidden.
        if (cursor.count > 0 && cursor.moveToFirst()) {
            do {
                mAdapter!!.add(ShowHideItem(cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("rss_address")),
                        cursor.getString(cursor.getColumnIndex("site_address")),
                        cursor.getInt(cursor.getColumnIndex("show"))))
            } while (cursor.moveToNext())
        }
        cursor.close()
        sitesDB.close()
        // The list scrolls to the optional "position" extra. If the bundle exists but lacks that
        // key, getInt gives 0 and the list stays at the top.
        val bundle = intent.extras
        if (bundle != null) {
            val position = bundle.getInt("position")
            mListView!!.setSelection(position)
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when no drawer is open.
        if (mDrawerLayout!!.isDrawerOpen(Gravity.START)) {
            mDrawerLayout!!.closeDrawer(Gravity.START)
        } else {
            finish()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menu_item_top -> mListView!!.setSelection(0)
            // count - 1 is the index of the last row in the list.
            R.id.menu_item_bottom -> mListView!!.setSelection(mListView!!.count - 1)
            R.id.menu_search -> search()
            R.id.menu_item_show_all -> showAll()
        }
        // Every action also closes the drawer, and returning true marks the item as handled.
        mDrawerLayout!!.closeDrawer(Gravity.START)

        return true
    }

    private fun showAll() {
        val context = this
        // Nothing changes until OK is pressed. Then setShowAll runs on the database and refresh
        // reloads the list, because the items in the adapter still hold their old show flags.
        AlertDialog.Builder(this@ShowHideActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("確認")
                .setMessage("全サイトを表示するように設定を変更してしまいます。")
                .setPositiveButton("OK") { dialog, which ->
                    val sitesDB = SitesDB(context)
                    sitesDB.setShowAll()
                    sitesDB.close()
                    refresh()
                }
                .setNegativeButton("Cancel") { dialog, which -> }
                .show()
    }

    private fun refresh() {
        val context = this
        // A new adapter replaces the old one instead of being cleared, because ShowHideAdapter
        // only offers add.
        mAdapter = ShowHideAdapter(context)
        mListView = findViewById<View>(R.id.show_hide_list) as ShowHideView
        mListView!!.adapter = mAdapter
        val sitesDB = SitesDB(context)
        // The same order as onCreate, so rows keep their positions.
        val cursor = sitesDB.query(null, null, null, "users_order, point desc", null)
        if (cursor.count > 0 && cursor.moveToFirst()) {
            do {
                mAdapter!!.add(ShowHideItem(cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("rss_address")),
                        cursor.getString(cursor.getColumnIndex("site_address")),
                        cursor.getInt(cursor.getColumnIndex("show"))))
            } while (cursor.moveToNext())
        }
        cursor.close()
        sitesDB.close()
    }

    private fun search() {
        val context = this
        val edittext = EditText(context)
        edittext.inputType = InputType.TYPE_CLASS_TEXT
        val dialog =
                AlertDialog.Builder(this@ShowHideActivity).setTitle("サイト名検索")
                        .setView(edittext).setPositiveButton("OK"
                ) {
                    dialog, which ->
                    if (!TextUtils.isEmpty(edittext.text.toString())) {
                        findAndShowDialog(edittext.text.toString())
                    }
                }.setNegativeButton("Cancel"
                ) { dialog, which -> }.create()
        // When the field gains focus, the dialog window asks for the soft keyboard to stay
        // visible, so the user can type at once.
        edittext.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        dialog.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * The keyword and each realTitle both go through NFKC and StringConvert.hiraganaToKatakana
     * before a case-insensitive contains check. For example, NFKC turns a full-width keyword such
     * as "ＮＥＷＳ" into "NEWS", which then matches the title "Daily news".
     */
    fun findAndShowDialog(keyword: String) {
        val titles: MutableList<String?> = ArrayList()
        val matchedPositions: MutableList<Int> = ArrayList()
        for (i in 0 until mAdapter!!.count) {
            val item = mAdapter!!.getItem(i) as ShowHideItem
            val normalizedKeyword = StringConvert.hiraganaToKatakana(java.text.Normalizer.normalize(keyword, java.text.Normalizer.Form.NFKC))
            val normalizedTitle = StringConvert.hiraganaToKatakana(java.text.Normalizer.normalize(item.realTitle, java.text.Normalizer.Form.NFKC))
            if (normalizedTitle.contains(normalizedKeyword, true)) {
                titles.add(item.realTitle)
                // matchedPositions keeps adapter positions in the same order as titles, so the
                // index tapped in the dialog leads back to the list row. For example, matches at
                // rows 3 and 7 put row 7 at dialog index 1.
                matchedPositions.add(i)
            }
        }
        val size = titles.size
        val matchedPositionArray = matchedPositions.toTypedArray()
        if (size > 0) {
            val alert = AlertDialog.Builder(this)
                    .setTitle("${size}件、見つかりました")
            alert.setItems(titles.toTypedArray<CharSequence?>()) { dialog, which ->
                mListView!!.setSelection(matchedPositionArray[which])
            }.show()
        } else {
            // When nothing matches, only a short toast is shown.
            Toast.makeText(this@ShowHideActivity, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
    }
}
