/*
 * Downloads a JSON settings document from R.string.settingUrl and copies selected fields into the
 * default SharedPreferences. execute launches a coroutine on the main dispatcher, which runs
 * doInBackground on the IO dispatcher between empty pre and post hooks. doInBackground parses the
 * response, then copies keys from the webview and ad sections through two helpers. These helpers
 * share the editor and jsonObject fields, so jsonObject must point at the right section before
 * each batch. A missing or mistyped key is skipped on its own, and all writes are applied together
 * at the end.
 */
package net.cynerel.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

class GetSettingCoroutine(private val mContext: Context) : CoroutineScope {
    /**
     * Parent of every coroutine launched by execute, so cancel stops a fetch that is in progress.
     */
    private var job: Job = Job()
    private var editor: SharedPreferences.Editor? = null
    private var jsonObject: JSONObject? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    /**
     * Returns the launched Job without waiting for it to finish.
     */
    fun execute(): Job {
        return launch {
            onPreExecute()
            doInBackground()
            onPostExecute()
        }
    }

    private fun onPreExecute() {
        // 前処理
    }

    /**
     * Every return path yields an empty string, and execute ignores it; the results reach the app
     * only through SharedPreferences.
     */
    private suspend fun doInBackground(): String = withContext(Dispatchers.IO) {
        val urlSetting = mContext.resources.getString(R.string.settingUrl)
        Log.d("GetSetting", urlSetting)
        val result = MyRequest.request(urlSetting, mContext)
        var json: JSONObject? = null

        // Any parse failure, including a response that is not a JSON object, ends the run before
        // the editor exists, so no preference is written.
        try {
            json = JSONObject(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            return@withContext ""
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext ""
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        editor = sharedPref.edit()
        // The two sections are tried separately: if getJSONObject("webview") throws, only that
        // batch is skipped and the ad keys are still read.
        try {
            jsonObject = json.getJSONObject("webview")
            getStringAndPutString("urlsOpenByChromeTab")
            getStringAndPutString("urlsOpenByNoScriptUrl")
            getStringAndPutString("noScriptUrlBaseHttp")
            getStringAndPutString("noScriptUrlBaseHttps")
            getStringAndPutString("domains")
            getStringAndPutString("imageSearchUrl")
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            jsonObject = json.getJSONObject("ad")
            getStringAndPutInt("timeToReview")
            getStringAndPutInt("timeToAdMain")
            getStringAndPutInt("timeToAdWebview")
            getStringAndPutInt("timeToNative")
            getStringAndPutInt("timeToPageAd")
            getStringAndPutInt("mainAmazonBannerRatio")
            getStringAndPutInt("mainAdmobBannerRatio")
            getStringAndPutInt("mainAdRefreshInterval")
            // CPM minimums are stored as strings, while ratios, counts and intervals are stored as
            // ints, so readers must use the matching getter for each key.
            getStringAndPutString("mainAmazonCpmMin")
            getStringAndPutInt("mainAmazonAdLoadsNum")
            getStringAndPutInt("webviewAmazonBannerRatio")
            getStringAndPutInt("webviewPangleBannerRatio")
            getStringAndPutInt("webviewLineFiveAdBannerRatio")
            getStringAndPutInt("webviewAdRefreshInterval")
            getStringAndPutString("webviewAmazonCpmMin")
            getStringAndPutInt("webviewAmazonAdLoadsNum")
            getStringAndPutInt("nativePercentage")
            getStringAndPutInt("listA8Ratio")
            getStringAndPutInt("listNendRatio")
            getStringAndPutInt("listAdFirstPosition")
            getStringAndPutInt("listAdFirstRandom")
            getStringAndPutInt("listAdRandom")
            getStringAndPutInt("listAdInterval")
            getStringAndPutInt("listAdEndOfList")
            getStringAndPutInt("listAdRefreshInterval")
            getStringAndPutString("ApsAppKey")
            getStringAndPutString("mainApsSlotUUID")
            getStringAndPutString("mainApsForAdmobSlotUUID")
            getStringAndPutString("webviewApsSlotUUID")
            getStringAndPutString("ADMOB_APP_IDname")
            getStringAndPutString("main_admob_unit_id")
            getStringAndPutString("fiveAdAppID")
            getStringAndPutString("fiveAdWebviewSlotID")
            getStringAndPutString("pangleAppId")
            getStringAndPutString("pangleWebviewPlacementId")
            getStringAndPutString("main_IMOBILE_BANNER_PID")
            getStringAndPutString("main_IMOBILE_BANNER_MID")
            getStringAndPutString("main_IMOBILE_BANNER_SID")
            getStringAndPutString("list_IMOBILE_NATIVE_PID")
            getStringAndPutString("list_IMOBILE_NATIVE_MID")
            getStringAndPutString("list_IMOBILE_NATIVE_SID")
            getStringAndPutString("webview_IMOBILE_BANNER_PID")
            getStringAndPutString("webview_IMOBILE_BANNER_MID")
            getStringAndPutString("webview_IMOBILE_BANNER_SID")
            getStringAndPutString("main_nend_apiKey")
            getStringAndPutInt("main_nend_spotID")
            getStringAndPutString("list_nend_ApiKey")
            getStringAndPutInt("list_nend_SpotID")
            getStringAndPutString("webview_nend_ApiKey")
            getStringAndPutInt("webview_nend_SpotID")
            getStringAndPutString("a8mat")
            getStringAndPutString("a8_amazon_tag")
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Commits every put from both batches at once without blocking; if both section lookups
        // failed, it applies an empty edit.
        editor?.apply()

        return@withContext ""
    }

    /**
     * Stores the value under the same key name. getString turns a JSON number into its text, so 5
     * is stored as "5". A missing key throws, nothing is written, and any earlier saved value
     * stays.
     */
    private fun getStringAndPutString(jName: String) {
        try {
            val str = jsonObject?.getString(jName) ?: ""
            editor?.putString(jName, str)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getInt coerces a numeric string, so "30" is stored as 30, and it truncates 2.7 to 2. A value
     * such as "abc" or a missing key throws, and the stored preference is left unchanged.
     */
    private fun getStringAndPutInt(jName: String) {
        try {
            val num = jsonObject?.getInt(jName)
            if (num != null) {
                editor?.putInt(jName, num)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onPostExecute() {
        // 後処理
    }
}
