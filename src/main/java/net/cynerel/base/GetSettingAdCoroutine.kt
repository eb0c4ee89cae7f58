/*
 * Downloads an ad list from the URL in the adUrl string resource and caches it in the default
 * shared preferences. execute runs empty main-thread hooks around doInBackground. On the IO
 * dispatcher, doInBackground parses the response as a JSON array of objects. It re-serializes the
 * collected objects with Gson under a8JsonList and stores the array length under numOfListAd.
 */
package net.cynerel.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetSettingAdCoroutine(@SuppressLint("StaticFieldLeak") private val mContext: Context) : CoroutineScope {

    private var editor: SharedPreferences.Editor? = null

    /**
     * Parent job for launched coroutines; cancel() stops a running fetch, and the scope cannot
     * launch new work afterwards.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun execute(): Job {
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
    }

    private suspend fun doInBackground() {
        withContext(Dispatchers.IO) {
            val preferencesSetting = PreferenceManager.getDefaultSharedPreferences(mContext)
            var jsonObject: JSONObject? = null
            val url = mContext.resources.getString(R.string.adUrl)
            val response: String = MyRequest.request(url, mContext)
            // An empty or null response leaves both stored values unchanged.
            if (TextUtils.isEmpty(response)) return@withContext
            var jsonArray: JSONArray? = null
            val a8List: MutableList<JSONObject?> = ArrayList()
            var numOfListAd = 0
            try {
                jsonArray = JSONArray(response)
                // This is taken before the loop. If an element is not an object, the count is the
                // full array length while a8List holds only the objects before that element.
                numOfListAd = jsonArray.length()
                for (i in 0 until jsonArray.length()) {
                    jsonObject = jsonArray.getJSONObject(i)
                    a8List.add(jsonObject)
                }
            } catch (e: JSONException) {
                Log.d("ad", e.toString())
                // A response that is not an array, such as an error page, keeps the stored list.
                if (jsonArray == null) return@withContext
            }
            val gson = Gson()
            val json: String = gson.toJson(a8List)
            // These two writes still run after an error inside the array. They are separate edits,
            // so they are not applied atomically.
            preferencesSetting.edit().putString("a8JsonList", json).apply()
            preferencesSetting.edit().putInt("numOfListAd", numOfListAd).apply()
        }
    }

    private fun onPostExecute() {
    }

    private var jsonObject: JSONObject? = null

}
