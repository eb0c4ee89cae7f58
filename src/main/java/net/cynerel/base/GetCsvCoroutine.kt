/*
 * Downloads a CSV site list named by a string resource and applies it to the SitesDB table,
 * inserting, deleting or updating rows according to a mode string and the app's package name.
 * execute launches on the main dispatcher: a start toast is shown, the download and parsing run on
 * the IO dispatcher, and then the result toast and an optional MainActivity reload run back on
 * main. Every rule reads column 13 as a tag field and skips rows with fewer than 14 columns. The
 * instance keeps mMode, mToastMessage and one job across calls, and closes its SitesDB at the end
 * of the background step.
 */
package net.cynerel.base

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import au.com.bytecode.opencsv.CSVReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mIsShow gates only the closing toast and the reload; the starting toast in onPreExecute is
 * always shown.
 */
class GetCsvCoroutine(private val mContext: Context, private val mIsShow: Boolean) : CoroutineScope {
    /**
     * Built once per instance and closed at the end of doInBackground, so the same helper serves
     * every row written in a run.
     */
    private val mSiteDB: SitesDB = SitesDB(mContext)

    /**
     * Holds the last non-empty mode passed to execute; it stays null until then, and the insert
     * branch treats null like an empty mode.
     */
    private var mMode: String? = null

    // 初期化中メッセージ
    private var mToastMessagePre = "初期化を開始しました。しばらくお待ち下さい"

    // 初期化メッセージ
    private var mToastMessage = "初期化しました"

    /**
     * Parent of every coroutine that execute launches; once cancel runs, this job stays cancelled,
     * so later execute calls on the same instance start already cancelled and their bodies never
     * run.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Cancellation is cooperative: the IO block keeps doing its blocking reads and writes, but
     * withContext throws when it returns, so onPostExecute is skipped.
     */
    fun cancel() {
        job.cancel()
    }

    /**
     * The mode: empty or "both" inserts, "delete" removes rows tagged xxxxx, and "check"
     * updates addresses and then resyncs. Any other value touches no rows.
     */
    fun execute(mode: String): Job = launch {
        // Runs on the main thread, so the toast can be shown directly.
        onPreExecute()
        // Suspends this main-dispatcher coroutine while the work runs on IO; onPostExecute starts
        // only after the IO block returns.
        doInBackground(mode)
        onPostExecute()
    }

    private fun onPreExecute() {
        Toast.makeText(mContext, mToastMessagePre, Toast.LENGTH_SHORT).show()
    }

    private suspend fun doInBackground(mode: String): Void? = withContext(Dispatchers.IO) {
        // csvファイルの取得
        val url = mContext.resources.getString(R.string.listFileName)
        val csvBytes = MyRequest.getByteArrayFromURL(url, mContext)
        // An empty argument keeps the mode from an earlier execute on this instance, since mMode
        // is never reset.
        if (mode.isNotEmpty()) {
            mMode = mode
        }
        // 文字列データを読み込んでいく
        var csvText = ""
        try {
            // String型に変換
            csvText = String(csvBytes!!, Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // An empty download leaves the table untouched, but the database is still closed and the
        // end toast still shows its current message.
        if (!csvText.isEmpty()) {
            // The decoded text is encoded back to bytes, which Kotlin does as UTF-8 by default, so
            // that CSVReader can read it through a UTF-8 reader.
            val csvTextBytes = csvText.toByteArray() // byte[]への変換
            val csvInput: InputStream = ByteArrayInputStream(csvTextBytes)

            try {
                // 配列にして取得
                var csvReader: Reader = InputStreamReader(csvInput, "UTF-8")
                // Comma separator, double-quote quoting and no lines skipped at the start.
                var reader = CSVReader(csvReader, ',', '"', 0)
                // Insert mode routes each row by package name, and within each branch the first
                // matching keyword wins.
                if (TextUtils.isEmpty(mMode) || mMode == "both") {
                    var nextLine: Array<String>? = reader.readNext()
                    while (nextLine != null) {
                        // ここにテキストデータの各カラムの値を取得できる
                        if (mContext.packageName == "jp.gr.java_conf.se.matome.soccer" && nextLine.size > 13) {
                            if (nextLine[13].indexOf("サッカー") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                            } else if (nextLine[13].indexOf("スポーツ") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                            }
                        } else if (mContext.packageName == "net.cynerel.matome.baseball" && nextLine.size > 13) {
                            if (nextLine[13].indexOf("野球") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                            } else if (nextLine[13].indexOf("スポーツ") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                            }
                        } else if (mContext.packageName == "net.cynerel.matome.body" && nextLine.size > 13) {
                            if (nextLine[13].indexOf("筋トレ") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                            } else if (nextLine[13].indexOf("スポーツ") >= 0) {
                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                            }
                        } else {
                            // Other packages decide by tag. For example, "news" has no "xxx", so
                            // it gets the plain insert; "xxx" alone fails the first test but lacks
                            // "xxxxx", so it gets the 0 form; "xxxxx" also contains "xxx", so it
                            // falls to the last branch.
                            if (nextLine.size > 13) {
                                if (nextLine[13].indexOf("xxx") < 0) {
                                    mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                } else if (nextLine[13].indexOf("xxxxx") < 0) {
                                    mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                } else {
                                    // Such rows are deleted by column 0 only in "both" mode; with
                                    // an empty or null mode they are left as they are.
                                    if (mMode != null && mMode == "both") {
                                        mSiteDB.delete(nextLine[0])
                                    }
                                }
                            }
                        }
                        nextLine = reader.readNext()
                    }
                } else {
                    // Delete mode removes every row whose tag contains "xxxxx", matching on column
                    // 0, and inserts nothing.
                    if (mMode == "delete") {
                        var nextLine: Array<String>? = reader.readNext()
                        while (nextLine != null) {
                            // ここにテキストデータの各カラムの値を取得できる
                            if (nextLine.size > 13) {
                                if (nextLine[13].indexOf("xxxxx") >= 0) {
                                    mSiteDB.delete(nextLine[0])
                                }
                            }
                            nextLine = reader.readNext()
                        }
                        mToastMessage = "削除しました"
                    } else if (mMode == "check") {
                        var nextLine: Array<String>? = reader.readNext()
                        while (nextLine != null) {
                            // ここにテキストデータの各カラムの値を取得できる
                            if (nextLine.size > 13) {
                                // In the first check pass, each row not tagged "xxxxx" sets column
                                // 0 as the rss_address of the stored row whose title equals column
                                // 2.
                                if (!nextLine[13].contains("xxxxx")) {
                                    val cv = ContentValues()
                                    cv.put("rss_address", nextLine[0])
                                    val whereArgs = arrayOf(nextLine[2])
                                    mSiteDB.update(cv, "title=?", whereArgs)
                                }
                            }
                            nextLine = reader.readNext()
                        }

                        // The first reader has already been read to its end, so the second pass
                        // needs a fresh stream and reader over csvText.
                        val secondPassBytes = csvText.toByteArray() // byte[]への変換
                        val secondPassInput: InputStream = ByteArrayInputStream(secondPassBytes)

                        // 配列にして取得
                        csvReader = InputStreamReader(secondPassInput, "UTF-8")
                        reader = CSVReader(csvReader, ',', '"', 0)

                        // ここから主な違いアリ
                        var sportsLine: Array<String>? = reader.readNext()
                        // In the second pass for recognised packages, rows tagged "xxxxx" are
                        // deleted and rows with the app's keyword are inserted; unlike insert
                        // mode, スポーツ rows are not added here.
                        if (mContext.packageName == "jp.gr.java_conf.se.matome.soccer") {
                            while (sportsLine != null) {
                                // ここにテキストデータの各カラムの値を取得できる
                                if (sportsLine.size > 13) {
                                    if (sportsLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(sportsLine[0])
                                    } else if (sportsLine[13].indexOf("サッカー") >= 0) {
                                        mSiteDB.insert(
                                            sportsLine[2],
                                            sportsLine[1],
                                            sportsLine[0], sportsLine[10], ""
                                        )
                                    }
                                }
                                sportsLine = reader.readNext()
                            }

                        } else if (mContext.packageName == "net.cynerel.matome.baseball") {
                            while (sportsLine != null) {
                                // ここにテキストデータの各カラムの値を取得できる
                                if (sportsLine.size > 13) {
                                    if (sportsLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(sportsLine[0])
                                    } else if (sportsLine[13].indexOf("野球") >= 0) {
                                        mSiteDB.insert(
                                            sportsLine[2],
                                            sportsLine[1],
                                            sportsLine[0], sportsLine[10], ""
                                        )
                                    }
                                }
                                sportsLine = reader.readNext()
                            }
                        } else if (mContext.packageName == "net.cynerel.matome.body") {
                            while (sportsLine != null) {
                                // ここにテキストデータの各カラムの値を取得できる
                                if (sportsLine.size > 13) {
                                    if (sportsLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(sportsLine[0])
                                    } else if (sportsLine[13].indexOf("筋トレ") >= 0) {
                                        mSiteDB.insert(
                                            sportsLine[2],
                                            sportsLine[1],
                                            sportsLine[0], sportsLine[10], ""
                                        )
                                    }
                                }
                                sportsLine = reader.readNext()
                            }
                        } else {
                            // For other packages, "xxxxx" rows are deleted, "xxx" rows use the
                            // insert ending in 0 and untagged rows use the plain insert, as in
                            // insert mode, except that deletion here does not need "both".
                            while (sportsLine != null) {
                                // ここにテキストデータの各カラムの値を取得できる
                                if (sportsLine.size > 13) {
                                    if (sportsLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(sportsLine[0])
                                    } else if (sportsLine[13].contains("xxx")) {
                                        if (!sportsLine[13].contains("xxxxx")) {
                                            mSiteDB.insert(
                                                sportsLine[2],
                                                sportsLine[1],
                                                sportsLine[0], sportsLine[10], "", 0
                                            )
                                        }
                                    } else {
                                        mSiteDB.insert(
                                            sportsLine[2],
                                            sportsLine[1],
                                            sportsLine[0], sportsLine[10], ""
                                        )
                                    }
                                }
                                sportsLine = reader.readNext()
                            }

                        }
                        // Only delete and check replace the default message; any other non-empty
                        // mode changes no rows and keeps the message.
                        mToastMessage = "更新しました"
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        mSiteDB.close()
        // The value is discarded; execute only waits for this block to finish.
        return@withContext null
    }

    /**
     * Runs on the main thread after the IO step has returned.
     */
    private fun onPostExecute() {
        if (mIsShow) {
            // Only a MainActivity context is asked to reload; any other context just gets the
            // toast.
            if (mContext is MainActivity) {
                mContext.reload()
            }
            Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT).show()
        }
    }

}
