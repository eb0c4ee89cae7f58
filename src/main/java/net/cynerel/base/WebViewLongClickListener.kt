/*
 * Handles long presses on a WebView by reading its hit-test result and showing a dialog of actions
 * for images or plain links. An image can be saved through the activity's permission check or sent
 * to a configurable image-search URL. A link can have its address copied or shared, or its link
 * text copied or sent to a web search. The link-text actions work asynchronously:
 * requestFocusNodeHref sends a Message to a Handler on the current looper, and the Handler's
 * callback reads the title entry from the message data.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.View.OnLongClickListener
import android.webkit.WebView
import android.widget.Toast

import java.net.URLEncoder

internal class WebViewLongClickListener(
    private val webViewActivity: WebViewActivity,
    private val sharedPreferences: SharedPreferences,
    private val myActivity: Activity
) : OnLongClickListener {
    /**
     * The URL is set on the activity before checkPermission runs, so it is already in place
     * whatever that call goes on to do.
     */
    fun saveImgFile(url: String) {
        webViewActivity.saveImgUrl = url
        webViewActivity.checkPermission()
    }

    override fun onLongClick(v: View): Boolean {
        val webView = v as WebView
        // The hit-test result describes the element under the last touch, and its extra holds the
        // image source or link URL, depending on the type.
        val result = webView.hitTestResult
        val url: String?
        when (result.type) {
            // Images get this menu whether linked or not; for a linked image the extra is the
            // image source, not the link target.
            WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                url = result.extra
                // A null extra shows no dialog.
                if (url != null) {
                    val itemTitle = arrayOf<CharSequence>(
                        "画像を保存する",
                        "この画像で検索する",
                        "閉じる"
                    )
                    // アラートダイアログを生成
                    val alertDialog = AlertDialog.Builder(webViewActivity)
                    // Index 2 (close) has no branch, so choosing it just dismisses the dialog.
                    alertDialog.setItems(itemTitle) { _: DialogInterface?, which: Int ->
                        when (which) {
                            0 -> // 画像を保存
                                saveImgFile(url)

                            1 -> {
                                // The search prefix comes from the imageSearchUrl preference and
                                // falls back to the string resource when that key is unset.
                                val action = sharedPreferences.getString(
                                    "imageSearchUrl",
                                    webViewActivity.getString(R.string.imageSearchUrl)
                                )
                                val urlString = action + URLEncoder.encode(url, "utf-8")
                                val uri = Uri.parse(urlString)
                                // ビューを起動
                                val viewIntent =
                                    Intent(Intent.ACTION_VIEW, uri)
                                webViewActivity.startActivity(viewIntent)
                            }
                        }

                    }.show()
                }
                // Returning false leaves the long press unconsumed, so the WebView carries on with
                // its own handling.
                return false
            }

            // Only plain text links reach this menu; other hit types such as editable text or
            // unknown areas fall through with no dialog.
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                url = result.extra
                if (url != null) {
                    val itemTitle = arrayOf<CharSequence>(
                        webViewActivity.getString(R.string.copy_link_address),
                        webViewActivity.getString(R.string.share_link),
                        webViewActivity.getString(R.string.copy_link_text),
                        webViewActivity.getString(R.string.search_link_text)
                    )
                    // アラートダイアログを生成
                    val alertDialog = AlertDialog.Builder(
                        webViewActivity
                    )
                    alertDialog.setItems(itemTitle) { _: DialogInterface?, which: Int ->
                        when (which) {
                            // The clip gets an empty label, and the toast shows the copied URL as
                            // confirmation.
                            0 -> {
                                val clipboardManager =
                                    myActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clipData = ClipData.newPlainText("", url)
                                clipboardManager.setPrimaryClip(clipData)
                                Toast.makeText(webViewActivity, url, Toast.LENGTH_SHORT).show()
                            }

                            1 ->                         //リンク先を共有する
                                try {
                                    // The subject is the page title that the chrome client stores
                                    // when loading reaches 100.
                                    val shareIntent = Intent(Intent.ACTION_SEND)
                                    shareIntent.setType("text/plain")
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                                    shareIntent.putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        webViewActivity.mTitle
                                    )
                                    webViewActivity.startActivity(
                                        Intent.createChooser(
                                            shareIntent,
                                            webViewActivity.getString(R.string.msg_share_file)
                                        )
                                    ) //shareIntentの内容で共有
                                } catch (e: ActivityNotFoundException) {
                                    // When no app can take the chooser, a specific message is
                                    // shown; any other exception gets a generic one.
                                    Toast.makeText(
                                        myActivity,
                                        "共有するためのアプリが見つかりませんでした",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                    e.printStackTrace()
                                } catch (e: Exception) {
                                    Toast.makeText(myActivity, "失敗しました", Toast.LENGTH_SHORT)
                                        .show()
                                    e.printStackTrace()
                                }

                            2 -> {
                                // The Handler is bound to the current thread's looper; with no
                                // looper the message would be null and no text would be copied.
                                val handler = if (Looper.myLooper() != null) Handler(
                                    Looper.myLooper()!!
                                ) { msg: Message ->
                                    val b = msg.data
                                    // Every key in the message data is logged for debugging, but
                                    // only title is used below.
                                    val iterator: Iterator<*> = b.keySet().iterator()
                                    while (iterator.hasNext()) {
                                        val key = iterator.next() as String
                                        Log.d(
                                            "context_menu_test",
                                            "KEY: " + key + ", VALUE: " + b[key]
                                        )
                                    }
                                    // The title entry holds the anchor's text, not its URL.
                                    val linkText = b.getString("title")
                                    val clipboardManager =
                                        myActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", linkText.toString()))

                                    Toast.makeText(webViewActivity, linkText.toString(), Toast.LENGTH_SHORT)
                                        .show()
                                    // Returning true marks the message as handled by this
                                    // callback.
                                    true
                                } else null
                                val urlMessage: Message? = handler?.obtainMessage()
                                // The message is filled and sent to its handler later, so copying
                                // happens in the callback above, after this branch returns.
                                webView.requestFocusNodeHref(urlMessage)
                                Log.d("context_menu_test", "$urlMessage")
                            }

                            3 -> {
                                val handler = if (Looper.myLooper() != null) Handler(
                                    Looper.myLooper()!!
                                ) { msg: Message ->
                                    val b = msg.data
                                    val iterator: Iterator<*> = b.keySet().iterator()
                                    while (iterator.hasNext()) {
                                        val key = iterator.next() as String
                                        Log.d(
                                            "context_menu_test",
                                            "KEY: " + key + ", VALUE: " + b[key]
                                        )
                                    }
                                    val title = b["title"]
                                    val searchIntent =
                                        Intent(Intent.ACTION_WEB_SEARCH)
                                    searchIntent.putExtra(SearchManager.QUERY, "$title")
                                    // The search starts only if some app resolves
                                    // ACTION_WEB_SEARCH; otherwise choosing this does nothing.
                                    if (searchIntent.resolveActivity(webViewActivity.packageManager) != null) {
                                        webViewActivity.startActivity(searchIntent)
                                    }
                                    true
                                } else null

                                // Same pattern as index 2: the anchor text arrives later in the
                                // handler, which then starts the search.
                                val hrefMessage =
                                    if (handler != null) handler.obtainMessage() else null
                                webView.requestFocusNodeHref(hrefMessage)
                            }
                        }
                    }.show()
                }
            }
        }

        // Link presses and all other hit types end here, leaving the long press unconsumed.
        return false
    }
}
