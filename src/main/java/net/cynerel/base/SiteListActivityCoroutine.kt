/*
 * Adds one row for each site to the adapter in a coroutine on the main thread, then attaches the
 * adapter and selects the given position. The scope runs on its own Job, so cancel stops a pending
 * execute, and any later execute on the same object is cancelled as well.
 */
package net.cynerel.base

import android.app.Activity
import android.widget.ListView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * Fills the site list screen with one row a site and selects the given position.
 */
class SiteListActivityCoroutine(
    mActivity: Activity,
    private val mListView: ListView,
    private val mAdapter: SiteListAdapter,
    private val mSiteList: SiteList,
    private val mPosition: Int
) : CoroutineScope {
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    fun execute(): Job {
        return launch {
            for (i in 0 until mSiteList.count) {
                mAdapter.add(ListItem(mSiteList.getTitle(i), mSiteList.getUrl(i)))
            }
            // The adapter is attached only after every row has been added, so setSelection can
            // reach the last position.
            mListView.adapter = mAdapter
            mListView.setSelection(mPosition)
        }
    }
}
