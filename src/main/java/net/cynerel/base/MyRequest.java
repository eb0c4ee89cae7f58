package net.cynerel.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * リクエストを発行するクラス
 */
public class MyRequest {

    /**
     * URLに對してリクエストを発行する.<br>
     * 失敗した場合は登録済ドメインで投げ直し、それでも失敗した場合は空文字が返る
     *
     * @param request_url リクエストURL
     * @return responseされた結果
     */
    public static String request(String request_url, Context context) {
        String response_str;

        // 依頼URLに對してリクエストを投げる
        response_str = requestSub(request_url);
        // 失敗した時（空文字が返った場合）、ドメインだけ変更して別パスでリクエストを投げ直す
        if (TextUtils.isEmpty(response_str)) {
            // ドメインのpreferenceを取得(ない場合は既定のドメイン一覧)
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference holds candidates separated by "|", and split takes a regex, so the
            // pipe is escaped below; entries are matched against the URL as plain substrings, so
            // they only match when written exactly as they appear in request URLs, scheme
            // included.
            String domains = pref.getString("domains", "http://service-one.example|http://service-two.example");

            // 依頼URLに対して別ドメインで
            response_str = requestWhenError(request_url, new ArrayList<String>(Arrays.asList(domains.split("\\|"))));
        }
        // An empty string here means the original URL and every fallback produced no text; a
        // reachable page with an empty body is treated the same way.
        return response_str;
    }


    /**
     * 正常に通らなかった場合、登録済ドメインの中の次のドメインでリクエストを投げる
     *
     * @param request_url リクエストURL
     * @param domains     候補のドメインたち<br>ArrayListのmodifyに耐え得るようにArrays.asListではなくArrayListとする
     * @return responseされた結果
     */
    public static String requestWhenError(String request_url, List<String> domains) {
        // Only the first candidate in list order that the URL contains is acted on, and the loop
        // returns right after removing it, so iteration never continues over the changed list;
        // with domains [B, A] and a URL on A, B is skipped, A is removed leaving [B], and the URL
        // is rewritten to B.
        for (String domain : domains) {
            if (!request_url.contains(domain)) continue;

            // request_urlにdomainsの中の文字列が含まれている場合、リストからそれを削除する
            // 次は：空だった場合"" それ以外の場合を次のドメインに変更して再帰処理
            domains.remove(domain);

            // When the matched candidate was the last one, the chain stops with "" and the https
            // fallback below is not tried.
            if (domains.size() == 0) {
                return "";
            } else {
                // replace rewrites every occurrence of the candidate string, and the caller's list
                // is changed in place; the recursive call gets the rewritten URL, which now
                // contains the new head, so with [A, B, C] and a URL on A the attempts go to B,
                // then C, then "" is returned.
                String new_request_url = request_url.replace(domain, domains.get(0));
                String response_str = requestSub(new_request_url);
                if (TextUtils.isEmpty(response_str)) response_str = requestWhenError(new_request_url, domains);
                return response_str;
            }
        }
        // ここまで来たら上記のfor文に引っかからなかったことになる
        // というわけでhttpsに変えてもう一度
        if (request_url.indexOf("http://") == 0) {
            return requestSub(request_url.replace("http://", "https://"));
        } else {
            return "";
        }
    }


    /**
     * URLに對してリクエストを発行する.
     *
     * @param request_url リクエストURL
     * @return responseされた結果、gif画像とかバイナリはダメ
     */
    public static String requestSub(String request_url) {
        HttpURLConnection http_connection = null;
        InputStream is = null;
        URL url;
        StringBuffer sb = new StringBuffer("");

        // レスポンスデータ取得
        try {
            url = new URL(request_url);
            http_connection = (HttpURLConnection) url.openConnection();

            // to avoid sending http.agent
            http_connection.setRequestProperty("User-Agent", "");

            http_connection.setRequestMethod("GET");
            http_connection.setDoInput(true);
            http_connection.setInstanceFollowRedirects(true);
            http_connection.connect();

            // レスポンスデータ表現文字列にコンバート
            is = MyRequest.openConnectionCheckRedirects(http_connection);
            String line;
            // The reader uses the platform default charset and drops line terminators, so a
            // multi-line body comes back joined into one line with nothing between the lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            // Failures, including the SecurityException thrown for a refused redirect, are only
            // logged, and the method returns whatever text was read so far, usually the empty
            // string that callers retry on.
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 終了処理: closing the final response's stream releases its connection.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (http_connection != null) http_connection.disconnect();
        }
        return sb.toString();
    }

    /**
     * Follows redirects by hand so each hop can be checked: for a status from 300 to 307 other
     * than 304 and 306, the Location header is resolved against the current URL and followed only
     * if the target is http or https; a missing Location, another scheme or one hop too many
     * throws SecurityException.
     */
    private static InputStream openConnectionCheckRedirects(URLConnection c) throws IOException {
        boolean redir;
        int redirects = 0;
        InputStream in = null;
        do {
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
            }
            in = c.getInputStream();
            redir = false;
            if (c instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) c;
                int stat = http.getResponseCode();
                // For example, a 302 whose Location is "/next", returned for a page at /a/b,
                // resolves to /next on the same host, while a 304 is returned as an ordinary
                // response.
                if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base = http.getURL();
                    String loc = http.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        target = new URL(base, loc);
                    }
                    http.disconnect();
                    // Redirection should be allowed only for HTTP and HTTPS
                    // and should be limited to 5 redirections at most.
                    if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    redir = true;
                    c = target.openConnection();
                    redirects++;
                }
            }
        } while (redir);
        return in;
    }
    /**
     * URLに對してリクエストを発行し、結果をバイト列で返す.
     * 失敗した場合は登録済ドメインで投げ直す
     *
     * @param request_url        リクエストURL
     * @return 結果、gif画像とかバイナリはこれで可 失敗した場合nullもありうる
     */
    public static byte[] getByteArrayFromURL(String request_url, Context context) {
        byte[] response_bytes;

        // 依頼URLに對してリクエストを投げる
        response_bytes = getByteArrayFromURLSub(request_url);
        // 失敗した時（空が返った場合）、ドメインだけ変更して別パスでリクエストを投げ直す
        if (response_bytes == null || response_bytes.length == 0) {
            // ドメインのpreferenceを取得(ない場合は既定のドメイン一覧)
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String domains = pref.getString("domains", "http://service-one.example|http://service-two.example");

            // 依頼URLに対して別ドメインで
            response_bytes = getByteArrayFromURLWhenError(request_url, new ArrayList<String>(Arrays.asList(domains.split("\\|"))));
        }
        return response_bytes;
    }

    /**
     * 正常に通らなかった場合、登録済ドメインの中の次のドメインでリクエストを投げる
     *
     * @param request_url リクエストURL
     * @param domains     候補のドメインたち<br>ArrayListのmodifyに耐え得るようにArrays.asListではなくArrayListとする
     * @return 結果、gif画像とかバイナリはこれで可 失敗した場合nullもありうる
     */
    public static byte[] getByteArrayFromURLWhenError(String request_url, List<String> domains) {
        // Mirrors requestWhenError step for step, returning null instead of "" when the candidates
        // run out.
        for (String domain : domains) {
            if (!request_url.contains(domain)) continue;

            // request_urlにdomainsの中の文字列が含まれている場合、リストからそれを削除する
            // 次は：空だった場合null それ以外の場合を次のドメインに変更して再帰処理
            domains.remove(domain);

            if (domains.size() == 0) {
                return null;
            } else {
                String new_request_url = request_url.replace(domain, domains.get(0));
                byte[] response_bytes = getByteArrayFromURLSub(new_request_url);
                if (response_bytes == null || response_bytes.length == 0) response_bytes = getByteArrayFromURLWhenError(new_request_url, domains);
                return response_bytes;
            }
        }
        // ここまで来たら上記のfor文に引っかからなかったことになる
        // というわけでhttpsに変えてもう一度
        if (request_url.indexOf("http://") == 0) {
            return getByteArrayFromURLSub(request_url.replace("http://", "https://"));
        } else {
            return null;
        }
    }

    /**
     * URLに對してリクエストを発行し、結果をバイト列で返す
     *
     * @param request_url        リクエストURL
     * @return 結果、gif画像とかバイナリはこれで可 失敗した場合は0バイト
     */
    public static byte[] getByteArrayFromURLSub(String request_url) {
        HttpURLConnection http_connection = null;
        InputStream is = null;
        URL url;
        byte result_bytes[] = null;
        byte buf[] = new byte[1024];
        ByteArrayOutputStream bos = null;
        byte result_bytes_for_bom[] = null;

        // データ送信
        try {
            // Unlike requestSub, no User-Agent override or hand-checked redirect is applied, and
            // the body is kept as raw bytes, so binary responses such as images survive.
            url = new URL(request_url);

            http_connection = (HttpURLConnection) url.openConnection();

            http_connection.setRequestMethod("GET");
            http_connection.connect();

            // レスポンスデータ取得
            is = http_connection.getInputStream();
            bos = new ByteArrayOutputStream();
            int this_read_size = 0;
            // read returns -1 at end of stream, and with a 1024-byte buffer it does not return 0,
            // so the <= 0 test ends the loop only at end of stream.
            while (true) {
                this_read_size = is.read(buf);
                if (this_read_size <= 0) break;
                bos.write(buf, 0, this_read_size);
            }
            result_bytes = bos.toByteArray();


        } catch (Exception e) {
            // Any exception yields a zero-length array rather than null, so the BOM check below
            // has an array to test and callers get the empty result they retry on.
            result_bytes = new byte[0];
            e.printStackTrace();

        } finally {
            // 終了処理
            if (http_connection != null) {
                try {
                    http_connection.disconnect();
                    http_connection = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 頭がBOMの場合それを外す
        if (result_bytes.length > 3 && result_bytes[0] == -17 && result_bytes[1] == -69 && result_bytes[2] == -65) {
            result_bytes_for_bom = new byte[result_bytes.length - 3];
            System.arraycopy(result_bytes, 3, result_bytes_for_bom, 0, result_bytes.length - 3);
            return result_bytes_for_bom;
        } else {
            return result_bytes;
        }
    }

}
