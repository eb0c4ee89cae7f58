/*
 * Hosts the app's settings screen: an activity applies the saved theme and shows a toolbar, and a
 * nested PreferenceFragmentCompat attaches click and change handlers to the preferences loaded
 * from R.xml.preferences. The handlers open confirmation dialogs, change night mode, trim history,
 * or start background tasks that fetch the site list and export or import bookmarks as CSV.
 * Bookmark export and import run in a fixed order: a confirmation dialog, then a storage
 * permission check (skipped from API 33), then a system document picker, and finally a task that
 * receives the chosen Uri. The activity result launchers are fields, so they are registered when
 * the fragment is constructed.
 */
package net.cynerel.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback
import androidx.preference.PreferenceManager.getDefaultSharedPreferences
import androidx.preference.PreferenceScreen
import java.util.Calendar
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.search.SearchActivity
import net.cynerel.base.services.LoadBookmarkFileCoroutine
import net.cynerel.base.services.SaveBookmarkFileCoroutine

class MyPreference : AppCompatActivity(), OnPreferenceStartScreenCallback {

    /**--------------------------------------------------------------------------------------------
     * onCreate時に呼び出し
     * ・永続化の設定
     * ・テーマの設定
     * ・fragmentの生成
     *-------------------------------------------------------------------------------------------*/
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        /* 「テーマ設定」を取得 */
        val pref = getDefaultSharedPreferences(this)
        // The edit is written with apply() just below, so @SuppressLint("CommitPrefEdits") on
        // onCreate only silences the lint check.
        val prefEditor = pref.edit()

        // The theme preference holds a style resource name, not a resource id, and
        // R.string.defaultTheme gives that name when nothing is stored yet.
        val defaultTheme = resources.getString(R.string.defaultTheme)
        // SharedPreferenceに設定値が無い場合はdefaultからテーマを設定
        val nowTheme: String? = pref.getString("theme_setting", defaultTheme)
        // Writing the value back means that after the first launch "theme_setting" is always
        // present, holding either the user's choice or the default name.
        prefEditor.putString("theme_setting", nowTheme).apply()

        /* テーマの設定 */
        val theme = resources.getIdentifier(nowTheme, "style", packageName)
        setTheme(theme)

        /* 画面構成の設定 */
        setContentView(R.layout.pref_with_toolbar)

        val toolbar = findViewById<View>(R.id.pref_toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = "環境設定"

        // 初回のみFragmentを生成して表示
        if (savedInstanceState == null) {
            // After a configuration change the fragment manager restores the existing fragment
            // itself. Replacing it again here would throw away that restored instance and its
            // state.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, MyPreferenceFragment.newInstance())
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The system back button closes the settings screen at once and does not pop any fragment
        // back stack entries.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home item is sent through the back dispatcher, so it takes the same
            // route as a back press rather than calling finish() itself.
            this.onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // Returning false means the activity does not take over opening nested preference screens.
        return false
    }

    /**--------------------------------------------------------------------------------------------
     * 設定画面のfragment
     *-------------------------------------------------------------------------------------------*/
    class MyPreferenceFragment : PreferenceFragmentCompat() {

        /**
         * These tasks are created in the activity result callbacks below. onDestroy cancels the
         * save task if it exists.
         */
        var mSaveBookmarkFileCoroutine: SaveBookmarkFileCoroutine? = null

        var mLoadBookmarkFileCoroutine: LoadBookmarkFileCoroutine? = null

        /**
         * Set by the "check" and "reset" actions; onDestroy cancels it if it exists.
         */
        private var mGetCsvCoroutine: GetCsvCoroutine? = null

        private var savePathUri: Uri? = null
        /**
         * The launcher is a property initializer because registerForActivityResult must be called
         * before the fragment reaches STARTED. The callback only runs when the picker returns
         * RESULT_OK with a non-null Intent. Its Uri is then given, with the activity, to a new
         * save task.
         */
        private val saveCsvResult =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result?.resultCode == Activity.RESULT_OK) {
                    result.data?.let {
                        savePathUri = it.data

                        /* 非同期にcsv保存処理 */
                        mSaveBookmarkFileCoroutine = SaveBookmarkFileCoroutine(requireActivity(), savePathUri)
                        mSaveBookmarkFileCoroutine!!.execute()
                    }
                }
            }

        private var loadPathUri: Uri? = null
        /**
         * Same pattern as saveCsvResult. The Uri of the document the user opened goes to a new
         * load task, which reads the file into bookmarks.
         */
        private val loadCsvResult =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result?.resultCode == Activity.RESULT_OK) {
                    result.data?.let {
                        loadPathUri = it.data

                        /* 非同期にcsv読込処理 */
                        mLoadBookmarkFileCoroutine = LoadBookmarkFileCoroutine(requireActivity(), loadPathUri)
                        mLoadBookmarkFileCoroutine!!.execute()
                    }
                }
            }

        companion object {
            fun newInstance(): MyPreferenceFragment {
                val fragment = MyPreferenceFragment()
                val args = Bundle()
                // The key is handed back as rootKey in onCreatePreferences.
                // setPreferencesFromResource then roots the screen at the PreferenceScreen with
                // that key, so R.xml.preferences must contain it.
                args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "preference_root")
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            /* 表示・非表示設定を初期化 */
            findPreference<Preference>("display_all_site")?.run {
                // Each click listener here returns false, which leaves the click unconsumed so the
                // preference's default click handling still runs after the custom action.
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showSiteDisplaySettingResetDialog()
                    false
                }
            }

            /* アップデートされたサイトを取得する */
            findPreference<Preference>("site_list_check")?.run {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {

                    /* サイトリスト取得 */
                    mGetCsvCoroutine = GetCsvCoroutine(requireActivity(), true)
                    mGetCsvCoroutine!!.execute("check")

                    false
                }
            }

            /* サイトリストを初期化する */
            findPreference<Preference>("site_list_reset")?.run {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showResetDialog()

                    false
                }
            }

            /* テーマ設定を変更する */
            findPreference<Preference>("theme_setting")?.run {
                // The activity is started again with CLEAR_TOP, which finishes the current
                // MyPreference instance and creates a new one, so its onCreate reads the new style
                // name and calls setTheme. Returning true saves the value during this call, before
                // the new instance's onCreate runs on the main thread.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->

                    /* テーマを反映するため設定画面を開き直す */
                    (activity as AppCompatActivity?)?.delegate?.applyDayNight()
                    val intent = Intent(activity, MyPreference::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)

                    true
                }
            }

            /* テーマ設定を変更する */
            findPreference<Preference>("theme_system_setting")?.run {
                // newValue is compared with the literal entry values "Light", "Dark" and "System
                // default". Any other value leaves the night mode as it was, but the change is
                // still applied and saved.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->

                    if (newValue == "Light") {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    else if (newValue == "Dark") {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    else if (newValue == "System default") {
                        // API 28 (P) and lower use the battery saver based mode instead of
                        // following the system setting.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                        }
                        else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        }
                    }

                    (requireActivity() as AppCompatActivity).delegate.applyDayNight()

                    true
                }
            }

            /* 履歴の保存数を変更する */
            findPreference<Preference>("history_size")?.run {
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->

                    val db = HistoryDB(activity)
                    // newValue arrives as the new entry value. toInt() throws NumberFormatException
                    // if it is not an integer. Old entries are trimmed here, before the new size is
                    // saved.
                    db.deleteOld(newValue.toString().toInt())
                    // The database is opened and closed for each change, so no connection stays
                    // open between changes.
                    db.close()

                    true
                }
            }

            /* 検索履歴を初期化する */
            findPreference<Preference>("searchHistoryDelete")?.run {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Returning false leaves the click to default handling. The delete
                    // confirmation itself is handled in SearchActivity.
                    SearchActivity.showHistryDeleteDialog(activity)
                    false
                }
            }

            /* ブックマークをエクスポートする */
            findPreference<Preference>("exportBookmark")?.run {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    exportBookmarkDialog()
                    false
                }
            }

            /* ブックマークをインポートする */
            findPreference<Preference>("importBookmark")?.run {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    importBookmarkDialog()
                    false
                }
            }

            /* 表示タブが一つの場合、「表示タブ」メニューを非表示にする */
            if(getDefaultSharedPreferences(requireActivity()).getInt("siteListSize", 10) <= 1) {
                findPreference<Preference>("display_tab")?.run {
                    preferenceScreen.removePreference(this)
                }
            }
        }

        public override fun onDestroy() {
            //保存処理の非同期タスク実行時にリソースを解放する
            if(mSaveBookmarkFileCoroutine != null) {
                // Cancelling the tasks here keeps them from running past the fragment that started
                // them. A task that was never started leaves its field null and is skipped.
                mSaveBookmarkFileCoroutine!!.cancel()
            }
            //サイトリスト取得時にリソースを解放する
            if(mGetCsvCoroutine != null) {
                mGetCsvCoroutine!!.cancel()
            }
            super.onDestroy()
        }

        /**--------------------------------------------------------------------------------------------
         * サイトリストリセット時のダイアログ表示処理
         *-------------------------------------------------------------------------------------------*/
        private fun showResetDialog() {
            /* 確認ダイアログ */
            val dlg = AlertDialog.Builder(activity)
            // The dialog only confirms the action. Cancel does nothing besides dismissing it.
            dlg.setTitle("サイトリストのリセット")
            dlg.setMessage("新しいサイトリストを取得します。表示・非表示設定と順番設定がリセットされます。")
            dlg.setNegativeButton("Cancel") { _, _ ->
                // cancel
            }
            dlg.setPositiveButton("OK") { _, _ ->

                SiteList.setThreeSpecialToCsv(context)
                /* サイトリスト取得 */
                mGetCsvCoroutine = GetCsvCoroutine(requireActivity(), true)
                mGetCsvCoroutine!!.execute("both")
            }
            dlg.create().show()
        }

        /**--------------------------------------------------------------------------------------------
         * サイトのチェック状態をすべてチェックする(表示)
         *-------------------------------------------------------------------------------------------*/
        private fun showSiteDisplaySettingResetDialog() {
            AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("確認")
                .setMessage("全サイトを表示するように設定を変更してしまいます。")
                .setPositiveButton("OK") { _, _ ->
                    val sitesDB = SitesDB(activity)
                    // Rows are matched on show = "0", which are the hidden sites. The query
                    // result's count sets how many times the update below runs.
                    val param = arrayOf("0") // show=0(非表示)の項目を絞り込み

                    val cursor = sitesDB.query(null, "show = ?", param, "point desc", null)
                    val num = cursor.count

                    // With no hidden sites, moveToFirst() returns false and no update is made.
                    // Otherwise every row that matches show = ? is set to show = 1.
                    if (cursor.moveToFirst()) {
                        var i = 0
                        while (i < num) {
                            val cv = ContentValues()
                            cv.put("show", 1)

                            sitesDB.update(cv, "show = ?", param)

                            cursor.moveToNext()
                            i++
                        }
                    }
                    // The cursor and the database are closed whether or not any rows matched.
                    cursor.close()
                    sitesDB.close()
                }
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
        }

        /**--------------------------------------------------------------------------------------------
         * 現在のブックマークリストをエクスポートするためのダイアログ
         *-------------------------------------------------------------------------------------------*/
        private fun exportBookmarkDialog() {

            /* エクスポート実行確認 */
            val dlg = AlertDialog.Builder(activity)
            dlg.setTitle("ブックマークのエクスポート")
            dlg.setMessage("現在のブックマークのリストをファイルに保存します")
            dlg.setNegativeButton("Cancel") { _, _ ->
                // cancel
            }
            dlg.setPositiveButton("OK") { _, _ ->

                /* ブックマーク件数を取得 */
                val number: Int
                val db = BookmarkDB(activity)
                // A limit of "100" caps the count. The count is only used to tell zero bookmarks
                // from some, so any result of 1 to 100 allows the export.
                val cursor = db.query(null, null, null, "_id asc", "100")
                number = cursor.count
                cursor.close()
                db.close()

                /* ブックマークが登録されている場合だけ処理を行う */
                if(number > 0) {
                    // When there is at least one bookmark, export continues through the permission
                    // check, then the document picker, then saveCsvResult.
                    checkSavePermission()
                }
                else {
                    Toast.makeText(activity, "ブックマークが登録されていません", Toast.LENGTH_SHORT
                    ).show()
                }
            }
            dlg.create().show()
        }

        /**--------------------------------------------------------------------------------------------
         * ブックマークリストをインポートするためのダイアログ
         *-------------------------------------------------------------------------------------------*/
        private fun importBookmarkDialog() {

            /* インポート実行確認 */
            val dlg = AlertDialog.Builder(activity)
            dlg.setTitle("ブックマークのインポート")
            dlg.setMessage("ブックマークリストのファイルを読み込んで、ブックマークに追加します")
            dlg.setNegativeButton("Cancel") { _, _ ->
                // cancel
            }
            dlg.setPositiveButton("OK") { _, _ ->
                if(checkReadPermission()) { loadCsv() }
            }
            dlg.create().show()
        }

        /**--------------------------------------------------------------------------------------------
         * 以下権限周り
         * WRITE_EXTERNAL_STORAGE / READ_EXTERNAL_STORAGE の要求
         *-------------------------------------------------------------------------------------------*/
        private fun saveRequestPermission() {
            // The result arrives asynchronously in saveRequestPermissionLauncher. That launcher
            // calls saveCsv on grant and shows a toast on denial.
            saveRequestPermissionLauncher.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        /**
         * Although it is declared after the functions that use it, this launcher is initialized
         * when the fragment is constructed, as registerForActivityResult requires.
         */
        private val saveRequestPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    saveCsv()
                } else {
                    Toast.makeText(requireActivity(), "保存できません", Toast.LENGTH_SHORT
                    ).show()
                }
            }

        private fun requestLoadPermission() {
            // Called only below API 33 when READ_EXTERNAL_STORAGE has not been granted yet.
            loadRequestPermissionLauncher.launch(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        private val loadRequestPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    loadCsv()
                } else {
                    Toast.makeText(requireActivity(), "読み込めません", Toast.LENGTH_SHORT
                    ).show()
                }
            }

        /**
         * API33(Android 13)以降は権限確認なしで保存
         */
        fun checkSavePermission() {
            // The storage access framework picker writes through a Uri granted by the system, so
            // from API 33 onward no storage permission is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                saveCsv()
            } else if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED) {
                // Below API 33 an existing grant goes straight to the picker. Without a grant,
                // saveCsv is called later from the launcher callback.
                saveCsv()
            } else {
                saveRequestPermission()
            }
        }

        /**
         * API33(Android 13)以降は権限確認なしで読込可
         * 権限が無い場合は要求してfalseを返す
         */
        fun checkReadPermission(): Boolean {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return true
            } else if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                requestLoadPermission()
            }
            // Returning false tells the caller to wait for the permission callback. That callback
            // opens the picker itself when the permission is granted.
            return false
        }

        /**--------------------------------------------------------------------------------------------
         * csvの書込み処理
         * Storage Access Framework (SAF)を使用
         *-------------------------------------------------------------------------------------------*/
        private fun saveCsv() {
            val state: String

            //ストレージのマウント状態の取得
            state = Environment.getExternalStorageState()

            //SDカードがマウントされていれば、ファイルの書き込みをできるようにして、書き込む
            if (Environment.MEDIA_MOUNTED == state) {
                val intentSaveCsv = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intentSaveCsv.addCategory(Intent.CATEGORY_OPENABLE)
                intentSaveCsv.type = "text/csv"
                // The suggested file name is built from the current local time with the pattern
                // "yyyyMMdd_kkmmss", prefixed with "matome_bookmark_" and followed by ".csv". The
                // user can change it in the picker.
                val dt = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance()) as String
                val csvPathSaveOnly = "matome_bookmark_$dt" //csvパス保存用
                val filename = "$csvPathSaveOnly.csv" //csvファイル
                // EXTRA_TITLE only pre-fills the name in the create-document picker. The Uri
                // actually chosen comes back in saveCsvResult.
                intentSaveCsv.putExtra(Intent.EXTRA_TITLE, filename)

                // ファイルチューザをシステムアプリで開く
                saveCsvResult.launch(intentSaveCsv)
            } else {
                //SDカードがマウントされていなければ、ダイアログを出して、書き込みができない旨を表示する
                AlertDialog.Builder(requireActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("SDカードがマウントされていないため、保存できませんでした。")
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
            }
        }

        /**--------------------------------------------------------------------------------------------
         * csvの読出し処理
         * Storage Access Framework (SAF)を使用
         *-------------------------------------------------------------------------------------------*/
        private fun loadCsv() {
            val state: String

            //ストレージのマウント状態の取得
            state = Environment.getExternalStorageState()

            //SDカードがマウントされていれば、ファイルを選択して読み込む
            if (Environment.MEDIA_MOUNTED == state) {
                val intentReadCsv = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intentReadCsv.type = "text/*"

                // ファイルチューザをシステムアプリで開く
                loadCsvResult.launch(intentReadCsv)
            } else {
                //SDカードがマウントされていなければ、ダイアログを出して、読み込みができない旨を表示する
                AlertDialog.Builder(requireActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("SDカードがマウントされていないため、開けませんでした")
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
            }
        }
    }
}
