/*
 * Shows the site list screen, where the user picks a site and the chosen index goes back to the
 * calling activity as "indexPosition" in the result intent. onCreate applies the saved theme,
 * wires the toolbar, drawer and search view, then builds a SiteList and hands it, the adapter and
 * the incoming "position" to a SiteListActivityCoroutine. Searching normalizes text, matches it
 * against site titles, and offers the hits in a dialog that returns the same result. onDestroy
 * cancels both the SiteList job and the coroutine.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import java.text.Normalizer

class SiteListActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var mAdapter: SiteListAdapter? = null
    private var mSiteList: SiteList? = null
    /**
     * Read from the "position" extra in onCreate and passed to the coroutine; it stays 0 when
     * there are no extras.
     */
    private var mPosition = 0
    private var mItems: ArrayList<ListItem>? = null
    private var listView: ListView? = null
    private var mSearchView: SearchView? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var mSiteListActivityCoroutine: SiteListActivityCoroutine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // テーマの設定。テーマやカラーの設定後にsetContentView()を実行。
        val defaultTheme = this.resources.getString(R.string.defaultTheme)
        val theme = pref.getString("theme_setting",defaultTheme)
        val editor = pref.edit()
        // Writes the resolved value back, so the preference holds a theme name even on first
        // launch.
        editor.putString("theme_setting", theme).apply()
        // The style is looked up by its name string. This call has to come before setContentView
        // so the inflated views pick up the theme.
        this.setTheme(
            this.resources.getIdentifier(theme,"style",this.packageName)
        )
        setContentView(R.layout.site_list)

        val toolBar = findViewById<Toolbar>(R.id.site_list_tool_bar)
        toolBar.setSubtitle(R.string.siteList)
        toolBar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolBar.setNavigationOnClickListener { finish() }
        toolBar.inflateMenu(R.menu.site_list_menu)
        // Toolbar menu clicks reuse the drawer handler, but the listener itself reports them as
        // not consumed.
        toolBar.setOnMenuItemClickListener { item ->
            onNavigationItemSelected(item)
            false
        }

        // ListView
        listView = findViewById(R.id.site_list_list)
        listView!!.onItemClickListener =
            OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                intent.putExtra("indexPosition", position)
                setResult(RESULT_OK, intent)
                finish()
            }
        listView!!.isTextFilterEnabled = true

        // SearchView
        val searchItem = toolBar.menu.findItem(R.id.menu_search)
        mSearchView = searchItem.actionView as SearchView
        mSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting the query goes straight to the match dialog; text changes have no
                // effect here.
                findAndShowDialog(query)
                return false
            }
        })

        // DrawerLayout
        mDrawerLayout = findViewById(R.id.site_list_drawer_layout)
        navigationView = findViewById(R.id.site_list_navigation_view)
        navigationView!!.setNavigationItemSelectedListener(this)

        val bundle = this.intent.extras
        if (bundle != null) {
            mPosition = bundle.getInt("position")
        }
        // Building the SiteList here can start its CSV job on first run. onDestroy cancels that
        // job through jobCancel.
        mSiteList = SiteList(this)
        mItems = ArrayList()
        // The adapter starts with an empty list; this activity never adds items to mItems itself.
        mAdapter = SiteListAdapter(this, mItems!!)
        mSiteListActivityCoroutine = SiteListActivityCoroutine(
            this, listView!!, mAdapter!!, mSiteList!!, mPosition)
        mSiteListActivityCoroutine!!.execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        mSiteList?.jobCancel()
        // Both jobs are cancelled so neither one runs on after the activity is gone.
        mSiteListActivityCoroutine?.cancel()
    }

    /**
     * Returns the same result as the list's item click listener.
     */
    protected fun onListItemClick(l: ListView, v: View, pPosition: Int, id: Long) {
        intent.putExtra("indexPosition", pPosition)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_search) {
            mSearchView!!.isIconified = false
        } else if (item.itemId == R.id.site_list_menu_up) {
            listView!!.setSelection(0)
        } else if (item.itemId == R.id.site_list_menu_down) {
            // With an empty adapter this passes -1 as the selection.
            listView!!.setSelection(mAdapter!!.count - 1)
        }
        // Runs for every item, including ones that match no branch, which is why this handler
        // always returns true.
        mDrawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Prompts for a title in a dialog; an empty entry does nothing and any other text goes to
     * findAndShowDialog.
     */
    fun search() {
        val et = EditText(this)
        et.inputType = InputType.TYPE_CLASS_TEXT
        val dialog = AlertDialog.Builder(this)
            .setTitle("サイト名検索")
            .setView(et)
            .setPositiveButton("OK") { _: DialogInterface?, _: Int ->
                if (!TextUtils.isEmpty(et.text.toString())) {
                    findAndShowDialog(et.text.toString())
                }
            }
            .setNegativeButton("Cancel"
            ) { _, _ ->
                return@setNegativeButton
            }
            .create()
        // The dialog's window exists only after create(), so the listener is attached afterwards
        // and forces the keyboard open once the field gains focus.
        et.onFocusChangeListener =
            OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    dialog.window!!
                        .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        )
                }
            }
        dialog.show()
    }

    /**
     * Compares each title and the query after NFKC normalization and
     * StringConvert.hiraganaToKatakana, using a case-insensitive contains. For example, full-width
     * "ＡＢＣ" normalizes to "ABC" and matches a title containing "abc". An empty query is contained
     * in every title, so every site matches.
     */
    fun findAndShowDialog(query: String) {
        val siteListMatch = ArrayList<String>()
        val matchedPositions = ArrayList<Int>()
        val siteListSize = mSiteList!!.count
        for (i in 0 until siteListSize) {
            val normalizedKey = Normalizer.normalize(query, Normalizer.Form.NFKC)
            val katakanaKey = StringConvert.hiraganaToKatakana(normalizedKey)
            val normalizedTitle = Normalizer.normalize(mSiteList!!.getTitle(i), Normalizer.Form.NFKC)
            val katakanaTitle = StringConvert.hiraganaToKatakana(normalizedTitle)
            if (!katakanaTitle.contains(katakanaKey,true)) {
                continue
            }
            siteListMatch.add(mSiteList!!.getTitle(i))
            // Keeps the site index aligned with each shown title. For example, matches at indexes
            // 2 and 7 mean that tapping the second row returns 7.
            matchedPositions.add(i)
        }
        val matchNum = siteListMatch.size
        val indexPositions = matchedPositions.toTypedArray()
        // With no matches a toast is shown and the activity stays open; otherwise choosing a row
        // sets the result and finishes.
        if (matchNum > 0) {
            AlertDialog.Builder(this)
                .setTitle("" + matchNum + "件、見つかりました")
                .setItems(siteListMatch.toTypedArray())
                    { _, which ->
                        intent.putExtra("indexPosition", indexPositions[which])
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    .show()
        } else {
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
    }
}
