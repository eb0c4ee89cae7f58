/*
 * Exports all stored bookmarks to a content URI as CSV text in the layout that loadCsv in
 * LoadBookmarkFileCoroutine reads back. execute runs on the main dispatcher under job:
 * doInBackground switches to IO, builds the whole file in memory with bookmarkList and writes it
 * with saveCsv. The Boolean it returns picks the saved or failed message in onPostExecute.
 * cancel() stops the run through the shared job, and an IOException in the IO step becomes false.
 */
package net.cynerel.base.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity

import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.BookmarkDB
import net.cynerel.base.R

/**
 * Writes every bookmark as CSV to mSavePathUri on the IO dispatcher, then reports the result
 * with a Toast on the main thread.
 */
class SaveBookmarkFileCoroutine(
    private val mContext: ComponentActivity,
    private val mSavePathUri: Uri?
) : CoroutineScope {
    /**
     * Parent of each coroutine execute starts; after cancel() it stays cancelled, so this object
     * cannot be run again.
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
        // Cancellation during the IO step makes withContext throw on return, so no Toast is shown.
        val result = doInBackground()
        onPostExecute(result)
    }

    /** 非同期処理（デフォルトはBackground）  */
    private suspend fun doInBackground(): Boolean {
        // 重い非同期処理
        return withContext(Dispatchers.IO) {
            try {
                // The full CSV text exists as one String before any byte is written, so memory use
                // grows with the bookmark count.
                val bList = bookmarkList()

                saveCsv(bList)
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
    }

    /** 前処理（デフォルトはMain）  */
    private fun onPreExecute() {

    }

    /** 後処理（デフォルトはMain）ファイルを保存する  */
    private fun onPostExecute(result: Boolean) {
        // true also covers a null URI, where nothing is written.
        if (result) {
            Toast.makeText(mContext, mContext.getString(R.string.saved), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.failed_to_save), Toast.LENGTH_LONG).show()
        }
    }

    private fun saveCsv(data: String): Boolean {
        if (mSavePathUri != null) {
            // Open an output stream
            val outputStream = this.mContext.contentResolver.openOutputStream(mSavePathUri)
            try {
                // Kotlin's toByteArray encodes as UTF-8; an empty table gives zero bytes and the
                // method still returns true.
                val bytes = data.toByteArray()
                // If the resolver returns no stream, the ?. call writes nothing and the method
                // still returns true.
                outputStream?.write(bytes)
            } catch (e: IOException) {
                println("An error occurred while saving the file: ${e.message}")
                return false
            } finally {
                // Runs on both the normal and the IOException path, so the stream is closed before
                // either return.
                outputStream?.close()
            }
        }
        return true
    }

    /**
     * Same channel-based builder as in LoadBookmarkFileCoroutine: id, name and description are all
     * chId, and NotificationChannel needs API level 26.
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

        // Exports every row, oldest first by _id.
        val cursor = bookmarkDb.query(null, null, null, "_id asc", null)

        // Values are quoted, with inner quotes doubled, so a comma in a title stays in its field.
        // A null column becomes "null".
        fun field(value: String?) = "\"" + "$value".replace("\"", "\"\"") + "\","

        var bList = ""
        val recordCount = cursor.count
        // An empty table skips the loop and returns an empty string, which saveCsv writes as an
        // empty file.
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

                    // Each line has a trailing comma, so "t","u","d","s","a", splits into 6 fields.
                    // That meets the at-least-6 check in the import.
                    bList += field(aTitle)
                    // For example, a title He said "hi" becomes "He said ""hi""" plus the comma,
                    // which the import's CSVReader, using the double quote as its quote character,
                    // reads back as the original text.
                    bList += field(aAddr)
                    bList += field(aDate)
                    bList += field(sTitle)
                    bList += field(sAddr)
                    // Each bookmark ends with a bare newline, which the import's readNext treats
                    // as the end of one record.
                    bList += "\n"
                    // cursor.moveToFirst()を使用しているため、レコードが終わるまでwhileループさせる
                } while (cursor.moveToNext())
            }
        }

        // The cursor is closed before the DB that produced it.
        cursor.close()
        bookmarkDb.close()
        return bList
    }
}
