/*
 * Keeps a record of read articles in a SQLite table where each article address may appear only
 * once. Each instance opens one writable handle in its initializer and every method runs on that
 * handle, so close should come last. Inserting by fields adds a row and then trims the oldest rows
 * to a limit read from the default shared preferences. isRead reports whether an address is
 * already stored. Row ids come from autoincrement, so a lower id means an earlier insert, and the
 * trimming relies on this.
 */
package net.cynerel.base.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.provider.BaseColumns
import android.text.TextUtils

import androidx.preference.PreferenceManager

class HistoryDB(context: Context?) {

    private class DatabaseHelper(context: Context?) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(DATABASE_CREATE)
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
        companion object {
            private const val DATABASE_NAME = "history"
            private const val DATABASE_VERSION = 1
            /**
             * The unique constraint on the article address makes a second insert of the same
             * address fail with a constraint exception, which both insert methods turn into -2.
             * The date and site columns have no declared type.
             */
            private val DATABASE_CREATE = ("create table " + DATABASE_TABLE + " ("
                    + DataColumns._ID + " integer primary key autoincrement, "
                    + DataColumns.ARTICLE_TITLE + " text,"
                    + DataColumns.ARTICLE_ADDRESS + " text unique,"
                    + DataColumns.ARTICLE_DATE + ","
                    + DataColumns.SITE_TITLE + ","
                    + DataColumns.SITE_ADDRESS + ");")
        }
    }

    private val mIsReadDB: SQLiteDatabase
    private val mContext: Context?

    fun delete(id: Long, selection: String, selectionArgs: Array<String>?): Int {
        // With id 5 and selection "site_title=?", the clause becomes "_id = 5 AND (site_title=?)".
        // An empty selection matches on the id alone, and selectionArgs fill only the placeholders
        // in selection.
        val finalWhere = DataColumns._ID + " = " + id + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)"
        return mIsReadDB.delete(DATABASE_TABLE, finalWhere, selectionArgs)
    }

    fun delete(articleUrl: String) {
        val args = arrayOf(articleUrl)
        mIsReadDB.delete(DATABASE_TABLE, DataColumns.ARTICLE_ADDRESS + "=?", args)
    }


    fun deleteOld() {
        mContext?.let { context ->
            val size = PreferenceManager.getDefaultSharedPreferences(context).getString("history_size", "150000") ?: "150000"
            deleteOld(size.toInt())
        }
    }

    // Removes the oldest rows so that at most `size` rows remain; a negative size disables trimming
    fun deleteOld(size: Int) {
        // Counting here needs a full query of every row; the cursor is closed before any delete
        // runs.
        val cursor = query(null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        if (size > -1 && count > size) {
            // With count 150010 and size 150000, the subquery selects the 10 lowest ids, which are
            // the oldest inserts, and deletes them.
            val SQL = ("delete from " + DATABASE_TABLE + " where " + DataColumns._ID + " in (select " + DataColumns._ID + " from " + DATABASE_TABLE + " order by " + DataColumns._ID
                    + " LIMIT " + (count - size) + ");")
            mIsReadDB.execSQL(SQL)
            // Vacuum rebuilds the database file so the space freed by the delete is given back.
            mIsReadDB.execSQL("vacuum")
        }
    }

    /**
     * Returns the new row id only when it is positive. A duplicate address (-2), any other
     * exception (-1) or a failed insert all end in an SQLException. This overload does not trim
     * old rows.
     */
    fun insert(values: ContentValues?): Long {
        var rowId: Long = -1
        try {
            rowId = mIsReadDB.insert(DATABASE_TABLE, "", values)
        }catch (e: SQLiteConstraintException){
            e.printStackTrace()
            rowId = -2
        } catch (e: Exception) {
            e.printStackTrace()
            rowId = -1
        }

        if (rowId > 0) {
            return rowId
        }
        throw SQLException("Failed to insert row")
    }

    /**
     * Returns the row id, -2 when the address is already stored, or -1 on any other failure, and
     * never throws for these cases.
     */
    fun insert(articleTitle: String?, articleUrl: String?, date: String?, siteTitle: String?, siteAddress: String?): Long {
        var rowId: Long = -1
        val values = ContentValues()
        values.put(DataColumns.ARTICLE_TITLE, articleTitle)
        values.put(DataColumns.ARTICLE_ADDRESS, articleUrl)
        values.put(DataColumns.ARTICLE_DATE, date)
        values.put(DataColumns.SITE_TITLE, siteTitle)
        values.put(DataColumns.SITE_ADDRESS, siteAddress)
        try {
            rowId = mIsReadDB.insert(DATABASE_TABLE, "", values)
        }catch (e: SQLiteConstraintException){
            e.printStackTrace()
            rowId = -2
        } catch (e: Exception) {
            e.printStackTrace()
            rowId = -1
        }
        // Trimming runs after every call, including one whose insert failed.
        deleteOld()
        return rowId
    }

    /**
     * The caller owns the returned cursor and must close it. Grouping and having are always null.
     */
    fun query(projection: Array<String?>?, selection: String?, selectionArgs: Array<out String?>?,
              sortOrder: String?, limit: String?): Cursor {
        val SQLqb = SQLiteQueryBuilder()
        SQLqb.tables = DATABASE_TABLE
        return SQLqb.query(mIsReadDB, projection, selection, selectionArgs, null, null,
            sortOrder, limit)
    }

    fun update(id: Long, values: ContentValues?, selection: String,
               selectionArgs: Array<String?>?): Int {
        // The clause is built the same way as in the id-based delete: the id match, optionally
        // combined with AND and the bracketed selection.
        val where = DataColumns._ID + " = " + id + if (TextUtils.isEmpty(selection)) "" else " AND ($selection)"
        return mIsReadDB.update(DATABASE_TABLE, values, where, selectionArgs)
    }

    fun update(values: ContentValues?, where: String?, whereArgs: Array<String?>?): Int {
        return mIsReadDB.update(DATABASE_TABLE, values, where, whereArgs)
    }

    fun isRead(url: String): Boolean {
        val args = arrayOf<String?>(url)
        val cursor = query(null, DataColumns.ARTICLE_ADDRESS + "=?", args, null, null)
        val res = cursor.count
        cursor.close()
        return res > 0
    }

    fun close() {
        if (mIsReadDB.isOpen) {
            mIsReadDB.close()
        }
    }


    /**
     * _ID has the same value as BaseColumns._ID, so cursors from this table work with code that
     * expects the standard id column.
     */
    interface DataColumns : BaseColumns {
        companion object {
            const val _ID = "_id"
            const val ARTICLE_TITLE = "article_title"
            const val ARTICLE_ADDRESS = "article_address"
            const val ARTICLE_DATE = "article_date"
            const val SITE_TITLE = "site_title"
            const val SITE_ADDRESS = "site_address"
        }
    }

    companion object {
        private const val DATABASE_TABLE = "isReadTable"
    }

    init {
        // Tabs open this on several threads at once: one at a time, so onCreate runs only once.
        mIsReadDB = synchronized(HistoryDB::class.java) { DatabaseHelper(context).writableDatabase }
        mContext = context
    }

    /**
     * An integer primary key is never null, so "like '%'" matches every row and the table is
     * emptied.
     */
    fun deleteAll() {
        mIsReadDB.delete(
            DATABASE_TABLE,
            DataColumns._ID + " like '%'",
            null
        )
    }

}
