/*
 * Shows each ng-word ListItem by inflating ng_word_item_row and filling its title. Resource 0 is
 * passed to ArrayAdapter because getView inflates the row itself.
 */
package net.cynerel.base.ngwords

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import net.cynerel.base.ListItem
import net.cynerel.base.R

/**
 * One row a word; the title sits in the TextView tagged "titleTextView".
 */
class NgWordsListAdapter(context: Context, items: ArrayList<ListItem>) : ArrayAdapter<ListItem>(context, 0, items) {
    private val mInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, and only its title text is replaced.
        val view = convertView ?: mInflater.inflate(R.layout.ng_word_item_row, parent, false)
        (view.findViewWithTag<TextView>("titleTextView")).text = getItem(position)?.title
        return view
    }
}
