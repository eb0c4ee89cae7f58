/*
 * Binds ShowHideItem entries to show_hide_item_row views, each showing a title, the item's mUrl
 * and a switch for its show flag. The activity fills the items through add. getView reuses
 * recycled rows and sets the switch while no listener is attached. It then attaches a touch
 * listener and a checked-change listener that share the isTouched flag. Only a change that follows
 * a touch updates the item, the switch label and the site's show column through
 * SitesDB.updateShow, which is keyed by the RSS address.
 */
package net.cynerel.base.ShowHide

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import net.cynerel.base.R
import net.cynerel.base.SitesDB

class ShowHideAdapter(private val mContext: Context) : BaseAdapter() {
    private val mItems: ArrayList<ShowHideItem> = ArrayList()
    private val mInflater: LayoutInflater
    private var mTitle: TextView? = null
    private var mSubTitle: TextView? = null
    private val mCurrentPosition = -1
    private var mShowSwitch: SwitchCompat? = null
    /**
     * isTouched is shared by all rows: a touch on any switch sets it, and the next checked change
     * that sees it clears it.
     */
    private var isTouched: Boolean = false

    init {
        mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun add(listItem: ShowHideItem) {
        mItems.add(listItem)
    }

    override fun getItem(pos: Int): Any = mItems[pos]

    /**
     * Ids are simply the row positions.
     */
    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun getCount(): Int = mItems.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        // A recycled view still shows another item's data, so everything below is bound again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.show_hide_item_row, parent, false)
        }

        val item = getItem(position) as ShowHideItem
        val title = item.mTitle as String
        mTitle = convertView!!.findViewById<View>(R.id.show_hide_item_title) as TextView
        mTitle!!.text = title
        val url = item.mUrl as String
        mSubTitle = convertView.findViewById<View>(R.id.show_hide_item_subTitle) as TextView
        mSubTitle!!.text = url
        if (position == mCurrentPosition) {
            convertView.visibility = View.INVISIBLE
        } else {
            convertView.visibility = View.VISIBLE
        }

        mShowSwitch = convertView.findViewById<View>(R.id.show_switch) as SwitchCompat
        // The previous row's listener is dropped first, so setting isChecked below cannot write
        // this row's state into that row's site.
        mShowSwitch!!.setOnCheckedChangeListener(null)

        // An mShow of 0 means hidden; any other value turns the switch on.
        if (item.mShow == 0) {
            mShowSwitch!!.isChecked = false
            mShowSwitch!!.text = "非表示"
            Log.d("showColumnIndex", "非表示")
        } else {
            mShowSwitch!!.isChecked = true
            mShowSwitch!!.text = "　表示"
            Log.d("showColumnIndex", "　表示")
        }

        // isTouched limits database writes to real taps. Returning false still lets the switch
        // toggle.
        mShowSwitch!!.setOnTouchListener { view, motionEvent ->
            // タッチされた時に呼び出されます
            isTouched = true

            // スイッチの切り替えの他にタッチを有効化させるものがあれば
            // falseで返してください
            false
        }

        val rssAddress = item.mRssAddress as String
        // item and rssAddress are captured for each binding, so a recycled row's listener updates
        // the item it currently shows. item.mShow is changed as well, so a later rebind matches
        // the database without reloading.
        mShowSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            // スイッチの状態が変更されたら呼び出されます
            if (isTouched) {
                // フラグは元に戻します。
                isTouched = false

                // ここに状態が変更された時の処理を記述します。
                if (isChecked) {
                    item.mShow = 1
                    buttonView.text = "　表示"
                    val sitesDB = SitesDB(mContext)
                    sitesDB.updateShow(rssAddress, 1)
                    sitesDB.close()
                } else {
                    item.mShow = 0
                    buttonView.text = "非表示"
                    val sitesDB = SitesDB(mContext)
                    sitesDB.updateShow(rssAddress, 0)
                    sitesDB.close()
                }
            }
        }


        return convertView
    }
}
