/*
 * Reads bookmark rows from a CSV file at a content URI into BookmarkDB and reports the outcome
 * with a Toast. execute launches one coroutine on the main dispatcher under job. That coroutine
 * suspends while doInBackground runs loadCsv on the IO dispatcher, then returns to the main thread
 * for onPostExecute. cancel() stops the run through the shared job. The class also holds two
 * notification builders and bookmarkList, which turns stored rows back into CSV text.
 */
package net.cynerel.base.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast

import androidx.activity.ComponentActivity

import au.com.bytecode.opencsv.CSVReader

import java.io.IOException
import java.io.InputStreamReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.BookmarkDB
import net.cynerel.base.R

class LoadBookmarkFileCoroutine(
    private val mContext: ComponentActivity,
    private val mLoadPathUri: Uri?
) : CoroutineScope {
    /**
     * Parent of every coroutine execute starts; once cancel() has run it stays cancelled, so a
     * later execute gets a coroutine that is cancelled before its body runs.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var filePath: String? = null

    fun cancel() {
        job.cancel()
    }

    /** コルーチン起動  */
    fun execute() = launch {
        onPreExecute()
        // If job is cancelled while loadCsv runs, withContext throws CancellationException on its
        // return, so onPostExecute and its Toast are skipped.
        val result = doInBackground()
        onPostExecute(result)
    }

    /** 非同期処理（デフォルトはBackground）  */
    private suspend fun doInBackground(): Boolean {
        // 重い非同期処理
        return withContext(Dispatchers.IO) {
            try {
                loadCsv()
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
    }

    /** 前処理（デフォルトはMain）  */
    private fun onPreExecute() {

    }

    /** 後処理（デフォルトはMain）インポート完了通知  */
    private fun onPostExecute(result: Boolean) {
        // true also covers a null URI and an empty file, where nothing is imported.
        if (result) {
            Toast.makeText(mContext, "インポート完了しました", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(mContext, "インポートできませんでした", Toast.LENGTH_LONG).show()
        }
    }

    private fun loadCsv(): Boolean {
        if (mLoadPathUri != null) {
            // Open an input stream
            val bookmarkDb = BookmarkDB(mContext)
            val inputStream = this.mContext.contentResolver.openInputStream(mLoadPathUri)
            try {
                val inputStreamReader = InputStreamReader(inputStream!!)
                // The arguments are a comma separator, the double quote as quote character and 0
                // lines skipped, so a quoted field may hold commas and doubled quotes.
                val csvReader = CSVReader(inputStreamReader, ',', '"', 0)
                // The first record is read before the loop; an empty file gives null here, the
                // break at the top fires and the method returns true with no rows inserted.
                var nextRecord = csvReader.readNext()

                do {
                    if (nextRecord == null) break
                    // A line written by the export, such as "t","u","d","s","a", with its trailing
                    // comma, parses to six fields, the last one empty; any shorter record ends the
                    // whole import with false.
                    if (nextRecord.size >= 6) { // csvファイルのデータを読み取りながら、DBへ登録する
                        Log.d("bookmark", nextRecord[0])
                        val aTitle = nextRecord[0]
                        val aAddress = nextRecord[1]

                        // Only the article address in field 1 is checked; one invalid address
                        // stops the import at that row and returns false.
                        if (!URLUtil.isValidUrl(aAddress)) { // 無効判定
                            bookmarkDb.close()
                            return false
                        }

                        val aDate  = nextRecord[2]
                        val sTitle = nextRecord[3]

                        // Fields 0 to 4 are stored; the export writes the site address fifth.
                        bookmarkDb.insert(aTitle, aAddress, aDate, sTitle, nextRecord[4])
                    } else {
                        bookmarkDb.close()
                        return false
                    }

                    // This record feeds both the loop condition and the null check at the top, so
                    // the loop ends on the first null from readNext.
                    nextRecord = csvReader.readNext()
                } while (nextRecord != null)
            } catch (e: IOException) {
                // The DB is closed here because this return skips the close after the try; the
                // finally block still closes the stream.
                println("An error occurred while saving the file: ${e.message}")
                bookmarkDb.close()
                return false
            } finally {
                inputStream?.close()
            }

            bookmarkDb.close()
        }
        return true
    }

    /**
     * Registers a channel whose id, name and description are all chId, then builds a tap-to-open
     * notification on it; NotificationChannel needs API level 26.
     */
    private fun notification(chId: String, notificationManager: NotificationManager, contentIntent: PendingIntent): Notification {
        // 通知チャンネルを作成
        val channel = NotificationChannel(chId, chId, NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = chId
        notificationManager.createNotificationChannel(channel)

        return Notification.Builder(
            mContext, chId
        )
            .setContentTitle(mContext.getString(R.string.download_complete))
            .setContentText(mContext.getString(R.string.tap_to_display))
            .setSmallIcon(R.drawable.ic_file_download)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Builds the same notification with the Builder constructor that takes only a context, so no
     * channel id is set.
     */
    private fun notification(contentIntent: PendingIntent): Notification {
        return Notification.Builder(mContext)
            .setContentTitle(mContext.getString(R.string.download_complete))
            .setContentText(mContext.getString(R.string.tap_to_display))
            .setSmallIcon(R.drawable.ic_file_download)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
    }

    // 記事タイトル,記事アドレス,日付,サイトタイトル,サイトアドレス の順でCSV文字列を作成する
    private fun bookmarkList(): String {
        val bookmarkDb = BookmarkDB(mContext)
        // Rows are ordered by _id descending, with "100" as the last argument, unlike the export's
        // ascending query.
        val cursor = bookmarkDb.query(null, null, null, "_id desc", "100")

        var bList = ""
        val recordCount = cursor.count
        if (recordCount > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val aTitle_id  = cursor.getColumnIndex("article_title")
                    val aAddr_id   = cursor.getColumnIndex("article_address")
                    val date_id    = cursor.getColumnIndex("article_date")
                    val title_id   = cursor.getColumnIndex("site_title")
                    val address_id = cursor.getColumnIndex("site_address")
                    val aTitle  = cursor.getString(aTitle_id)
                    val aAddr   = cursor.getString(aAddr_id)
                    val aDate   = cursor.getString(date_id)
                    val sTitle  = cursor.getString(title_id)
                    val sAddr   = cursor.getString(address_id)
                    Log.d("bookmark", aTitle)

                    // Values are written without quotes, each followed by a comma, so a line reads
                    // t,u,d,s,a, and a comma inside a title becomes an extra field.
                    bList += "$aTitle,"
                    bList += "$aAddr,"
                    bList += "$aDate,"
                    bList += "$sTitle,"
                    bList += "$sAddr,"
                    bList += "\n"
                    // cursor.moveToFirst()を使用しているため、レコードが終わるまでwhileループさせる
                } while (cursor.moveToNext())
            }
        } else {
            // With no rows only this Toast is shown and an empty string is returned.
            Toast.makeText(mContext, "ブックマークが登録されていません", Toast.LENGTH_SHORT).show()
        }
        cursor.close()
        bookmarkDb.close()
        return bList
    }

}
