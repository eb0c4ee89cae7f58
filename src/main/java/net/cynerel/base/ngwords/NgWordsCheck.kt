package net.cynerel.base.ngwords

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Tests titles against the tab-separated "ng_words" preference that NgWordsActivity writes.
 */
class NgWordsCheck(context: Context) {
    private val mNgWords = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("ng_words", "").toString().split("\t").filter { it != "" }

    fun isOk(title: String): Boolean {
        return mNgWords.none { title.contains(it) }
    }
}
