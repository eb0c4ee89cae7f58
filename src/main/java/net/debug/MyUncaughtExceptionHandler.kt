/*
 * Crash details are written to bug_report.txt in the app's files directory before the crash goes
 * on to the earlier handler. The dialog later reads that file and either posts it as a "bug"
 * report or deletes it. Kaizen text goes out the same way through postReport as a form POST, whose
 * result is only logged.
 */
package net.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpRequest

/**
 * Saves the stack trace of an uncaught exception to a file, then hands on to the handler it
 * replaced. On the next start, showBugReportDialogIfExist offers to send that file.
 */
class MyUncaughtExceptionHandler(context: Context) : Thread.UncaughtExceptionHandler {
    private val mBugReportFile = File(context.filesDir, BUG_REPORT_FILE_NAME)
    /**
     * Captured at construction, so it is whichever default handler existed then. Null leaves
     * nothing to forward to.
     */
    private val mDefaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            val sw = StringWriter()
            ex.printStackTrace(PrintWriter(sw))
            // writeText replaces any earlier file, so only the latest crash is kept. A failed
            // write is only printed, so the forward below still runs.
            mBugReportFile.writeText(sw.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mDefaultHandler?.uncaughtException(thread, ex)
    }

    companion object {
        private const val BUG_REPORT_FILE_NAME = "bug_report.txt"
        private const val REPORT_URL = "http://service-one.example/2ch/report/report.php"

        @JvmStatic
        fun showBugReportDialogIfExist(activity: Activity) {
            val file = File(activity.filesDir, BUG_REPORT_FILE_NAME)
            if (!file.exists()) return
            AlertDialog.Builder(activity)
                .setTitle("不具合レポート")
                .setMessage("前回、アプリが異常終了しました。不具合レポートを送信しますか？")
                .setPositiveButton("送信") { _, _ ->
                    postReport("bug", file.readText())
                    // The text was read into the request before this line, so the delete doesn't
                    // change what is sent. The file is gone even if the send later fails.
                    file.delete()
                }
                .setNegativeButton("破棄") { _, _ ->
                    file.delete()
                }
                .show()
        }

        @JvmStatic
        fun postKaizenReportInBackground(kaizen: String) {
            postReport("kaizen", kaizen)
        }

        // The client runs the request on its own worker thread.
        private fun postReport(type: String, body: String) {
            // Only the URL parse and build can throw here. With POST set, build accepts the
            // parameters.
            try {
                val request = SSCoreHttpRequest.Builder(REPORT_URL)
                    .withMethod(SSCoreHttpRequest.Method.POST)
                    .withParameters(SSCoreHttpRequest.Parameters(mapOf("type" to type, "body" to body)))
                    .build()
                SSCoreHttp.newClient().request(request) { result ->
                    Log.d("BugReport", "report sent: " + result.isSuccess)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
