/*
 * Records an article in the history from a coroutine, in the order onPreExecute, doInBackground,
 * onPostExecute. Coroutines are launched on the main dispatcher as children of a single Job. After
 * cancel, that Job is cancelled, so any later execute starts a coroutine that is already
 * cancelled.
 */
package net.cynerel.base.history

import android.content.Context
import android.util.Log

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.ListItem

class HistoryDBCoroutine(private val mContext: Context): CoroutineScope {
    // Job
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job // 起動場所

    // onPreExecute
    private fun onPreExecute() {

    }

    // doInBackground (over time processing)
    private suspend fun doInBackground(url: String, listItem: ListItem): String {
        // The database open and write run on the IO dispatcher so the main thread is not blocked.
        // Each call opens its own HistoryDB and closes it.
        return withContext(Dispatchers.IO) {
            val db = HistoryDB( mContext )
            // The casts throw if the item's title or date is null or not a String.
            db.insert(listItem.title as String, url, listItem.date as String, listItem.getmSiteName(), listItem.getmSiteUrl())
            db.close()
            "result"
        }
    }

    // onPostExecute
    private fun onPostExecute() {

    }

    // cancel Job
    fun cancel() {
        Log.d("coroutine", "HistoryDBCoroutine cancel")
        job.cancel()
    }

    // execute () -> onPreExecute - doInBackground - onPostExecute
    fun execute(url: String, listItem: ListItem): Job {
        // The returned Job lets a caller wait for or cancel this single insert.
        return launch {
            onPreExecute()
            doInBackground(url, listItem)
            onPostExecute()
        }
    }

}
