/*
 * Shows a dialog of search keywords, then refreshes the stored keyword list from a server. execute
 * first builds the dialog on the main thread from the keywords saved in the keywordSetting
 * preferences, or from built-in defaults. It then fetches a new list on the IO dispatcher and
 * saves it. A refreshed list therefore appears only on the next run. Picking an item starts
 * SearchActivity with that keyword as the search query.
 */
package net.cynerel.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.ArrayAdapter

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.search.SearchActivity

import org.json.JSONArray

/**
 * The context must be an Activity, because a dialog click casts it to one to start the search.
 */
class GetKeywordsCoroutine(@SuppressLint("StaticFieldLeak") private val mContext: Context) : CoroutineScope {

    /**
     * Parent of every coroutine launched here; once cancel() cancels it, later execute() calls
     * start coroutines that are already cancelled.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun execute(): Job {
        // The three steps run in order on the main thread, and only doInBackground switches to the
        // IO dispatcher.
        return launch {
            onPreExecute()
            doInBackground()
            onPostExecute()
        }
    }

    fun cancel() {
        job.cancel()
    }

    private fun onPreExecute() {
        /* メニューの設定 */
        val singleSelectOptions = SpannableStringBuilder("選択すると検索開始します")

        val italic = StyleSpan(Typeface.ITALIC)
        val smaller = RelativeSizeSpan(0.8f)
        // The title text is 12 characters long, so both spans cover all of it.
        singleSelectOptions.setSpan(italic, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        singleSelectOptions.setSpan(smaller, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        val mySharedPreferences = mContext.getSharedPreferences("keywordSetting", Context.MODE_PRIVATE)
        val jsonData = mySharedPreferences.getString("jsonData", "")

        val singleChoiceItems = arrayOf("画像", "質問", "教えて", "野球", "サッカー", "初音ミク", "AKB", "中国", "韓国", "謎", "怖い", "ニコ生", "竹島", "尖閣", "芸能", "iPhone", "Android", "twitter", "料理", "喪女", "漫画", "いじめ", "ありがち", "美少女", "若者")
        if (jsonData != "") {
            // Saved keywords overwrite the defaults in place
            try {
                val jsonArray = JSONArray(jsonData)
                // A stored array shorter than the 25 defaults keeps the remaining defaults. A
                // longer one throws at index 25, and the catch below swallows that after the first
                // 25 are replaced. Invalid JSON leaves all defaults.
                for (i in 0 until jsonArray.length()) {
                    singleChoiceItems[i] = jsonArray.getString(i)
                }
            } catch (e : Exception){
            }
        }

        val singleAdapter = ArrayAdapter(mContext, R.layout.keyword_menu_items, singleChoiceItems)
        val singleDialogBuilder = AlertDialog.Builder(mContext)
        singleDialogBuilder.setTitle(singleSelectOptions)
        singleDialogBuilder.setAdapter(singleAdapter, DialogInterface.OnClickListener { dialogInterface, i ->
            val application = (mContext as Activity).application
            val intent = Intent(application, SearchActivity::class.java)
            intent.action = Intent.ACTION_SEARCH
            // i is the clicked row position, which indexes the same array the adapter displays.
            intent.putExtra(SearchManager.QUERY, singleChoiceItems[i])
            (mContext as Activity).startActivity(intent)

        })
        singleDialogBuilder.show()
    }

    private suspend fun doInBackground() {
        withContext(Dispatchers.IO) {
            var url = "http://keywords.example/2ch/cron/find_android_get_keyword.php"

            val response = MyRequest.request(url, mContext)

            // An empty or null response keeps the previously saved list.
            if (TextUtils.isEmpty(response)) return@withContext

            val mySharedPreferences = mContext.getSharedPreferences("keywordSetting", Context.MODE_PRIVATE)
            val myEditor = mySharedPreferences.edit()
            myEditor.putString("jsonData", response)
            // commit writes synchronously, which does not block the UI because this block runs on
            // the IO dispatcher.
            myEditor.commit()
        }
    }

    private fun onPostExecute() {
    }

}
