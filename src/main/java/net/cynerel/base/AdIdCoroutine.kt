/*
 * Reads the device advertising ID on the IO dispatcher and saves it in the default shared
 * preferences under "advertisingID". execute launches on the main dispatcher as a child of job, so
 * cancel or onDestroy stops a pending save.
 */
package net.cynerel.base

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Play services lookup and the preferences both go through mContext, not through this activity
 * itself.
 */
internal class AdIdCoroutine(private val mContext: Context) : AppCompatActivity(),CoroutineScope {
    private var job: Job = Job()

    fun execute(): Job = launch {
        onPreExecute()
        val result = doInBackground()
        // Only null skips the write; an empty string is still stored and replaces any ID saved
        // earlier.
        result?.let { onPostExecute(it) }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    //キャンセル処理
    override fun onDestroy() {
        Log.d("coroutine", "AdIdCoroutine onDestroy")
        cancel()
        super.onDestroy()
    }

    private fun onPreExecute() {}

    /**
     * Returns "" when ad tracking is limited or one of the listed errors is caught, and returns
     * null only when the lookup reports a null id.
     */
    private suspend fun doInBackground(): String? = withContext(Dispatchers.IO) {
        var id: String? = ""
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(mContext)
            if (!info.isLimitAdTrackingEnabled) {
                id = info.id
            }
        } catch (e: IOException) {
        } catch (e: IllegalStateException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: NoClassDefFoundError) {
        }
        return@withContext id
    }

    private fun onPostExecute(advertisingID: String) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putString("advertisingID", advertisingID)
            .apply()
    }
}
