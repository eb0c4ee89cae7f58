package net.cynerel.base.sort

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import net.cynerel.base.R
import net.cynerel.base.SitesDB

/**
 * Screen for ordering the sites. A long press picks a row up, moving the finger moves it over the
 * row under the finger, and lifting drops it and saves the whole order as users_order.
 */
class DragListActivity : AppCompatActivity() {

    private var mAdapter: DragListAdapter? = null
    private var mListView: ListView? = null
    private var isDragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val theme = prefs.getString("theme_setting", defaultTheme)
        // The theme must be applied before setContentView so the layout inflates with it.
        setTheme(resources.getIdentifier(theme, "style", packageName))

        setContentView(R.layout.drag_list_activity)
        val toolbar = findViewById<View>(R.id.drag_list_toolbar) as Toolbar
        toolbar.title = getString(R.string.site_list_order_setting)
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }

        mAdapter = DragListAdapter(this)
        mListView = findViewById<View>(R.id.drag_list_list) as ListView
        val sitesDB = SitesDB(this)
        // Hidden sites are listed too, in the order the tabs use.
        val cursor = sitesDB.query(null, null, null, "users_order, point desc", null)
        if (cursor.moveToFirst()) {
            do {
                mAdapter!!.add(DragListItem(cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("rss_address")),
                        cursor.getString(cursor.getColumnIndex("site_address")),
                        cursor.getInt(cursor.getColumnIndex("show"))))
            } while (cursor.moveToNext())
        }
        cursor.close()
        sitesDB.close()
        mListView!!.adapter = mAdapter

        mListView!!.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            mAdapter!!.startDrag(position)
            isDragging = true
            mListView!!.invalidateViews()
            true
        }
        // While a row is picked up the list does not scroll: every event goes to the drag.
        mListView!!.setOnTouchListener { _, event ->
            if (!isDragging) {
                return@setOnTouchListener false
            }
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    val position = mListView!!.pointToPosition(event.x.toInt(), event.y.toInt())
                    if (position != ListView.INVALID_POSITION) {
                        mAdapter!!.doDrag(position)
                        mListView!!.invalidateViews()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    mAdapter!!.stopDrag()
                    isDragging = false
                    val db = SitesDB(this)
                    db.updateUsersOrder(mAdapter)
                    db.close()
                    mListView!!.invalidateViews()
                }
            }
            true
        }

        val bundle = intent.extras
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so the list then starts at the top.
            mListView!!.setSelection(bundle.getInt("position"))
        }
    }
}
