/*
 * Keeps saved article bookmarks in one SQLite table, using a single writable connection opened in
 * the constructor. A private open helper creates the table, and when the schema version rises it
 * may copy the old rows into a rebuilt table. Insert, delete, update and query all use that
 * connection. close() or finalize() releases it. Article addresses are unique, so a second
 * bookmark for the same address is refused, and isInBookmark looks rows up by that address.
 */
package net.cynerel.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDB {

	/**
	 * The one connection every method uses; nothing reopens it after close().
	 */
	private SQLiteDatabase bookmarkDB;

	private static final String DATABASE_TABLE= "bookmarkTable";



	public BookmarkDB(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Opening may run onCreate or onUpgrade first, and it throws if the database cannot be
		// opened for writing.
		// Tabs open this on several threads at once: one at a time, so onCreate runs only once.
		synchronized (BookmarkDB.class) {
			bookmarkDB = helper.getWritableDatabase() ;
		}
	}

	/**
	 * The isOpen check lets close() be called more than once, and lets finalize run after an
	 * explicit close.
	 */
	public void close() {
		if(bookmarkDB.isOpen()) {
			bookmarkDB.close();
		}

	}

	/**
	 * Runs only when the garbage collector chooses, so the connection can stay open long after the
	 * last use unless close() is called.
	 */
	protected void finalize() throws Throwable {
		if(bookmarkDB.isOpen()) {
			bookmarkDB.close();
		}
		super.finalize();
	}

	/**
	 * _ID hides BaseColumns._ID with the same "_id" text, so either name refers to one column.
	 */
	public interface BookmarkDBDataColumns extends BaseColumns {
		public final static String _ID = "_id";
		public final static String ARTICLE_TITLE = "article_title";
		public final static String ARTICLE_ADDRESS = "article_address";
		public final static String ARTICLE_DATE = "article_date";
		public final static String SITE_TITLE = "site_title";
		public final static String SITE_ADDRESS = "site_address";
	}


	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "Bookmark";
		/**
		 * Raising this number makes the helper call onUpgrade with the old and new versions when
		 * it next opens an existing database.
		 */
		private static final int DATABASE_VERSION = 2;

		/**
		 * article_address is UNIQUE, so a duplicate address fails; SQLite still allows several
		 * NULL addresses. The last three columns have no declared type.
		 */
		private static final String DATABASE_CREATE =
				"create table " 
						+ DATABASE_TABLE
						+ " (_id integer primary key autoincrement, "
						+ "article_title text not null,"
						+ "article_address text unique,"
						+ "article_date,"
						+ "site_title,"
						+ "site_address);" ;

		/**
		 * Kept only so onUpgrade can read the package name.
		 */
		Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(
				SQLiteDatabase db, int oldVersion, int newVersion) {

			//版上げ時のバージョン間でのレイアウト変更に対応
			if((mContext.getPackageName().equals("jp.gr.java_conf.se.matome.dqnplus") 
					|| mContext.getPackageName().equals("jp.gr.java_conf.se.matome.soccer") 
					|| mContext.getPackageName().equals("net.cynerel.matome.baseball"))
					&& oldVersion == 1 && newVersion >= 2 )
			{
				Cursor c = db.query( 
						DATABASE_TABLE, null, null, null, null, null, null ) ;

				ArrayList<List<String>> al = new ArrayList<List<String>>();
				List<String> vs;

				// レコード全編取得
				boolean bResult = c.moveToFirst();
				while (bResult) {
					// 一件分一時格納ＡＲＬのクリア
					vs = new ArrayList<String>();

					//とりあえず列総数は6列のみ
					for (int i = 0; i < 6; i++) {
						// Reads columns 0 to 5 by position, so the old table must have at least
						// six columns in this order; NULL cells come back as null.
						vs.add(c.getString(i));
					}
					al.add(vs);
					bResult = c.moveToNext();
				}
				//カーソルクローズ
				c.close();

				// テーブルのドロップ
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);

				// テーブル再作成
				onCreate(db) ;

				// The old _id at index 0 is not copied, so rows get fresh autoincrement ids.
				// db.insert returns -1 on a constraint failure, such as a null title, and that row
				// is skipped without error.
				for (int i = 0; i < al.size(); i++) {
					// inserting rows
					ContentValues cv = new ContentValues() ;
					cv.put(BookmarkDBDataColumns.ARTICLE_TITLE, al.get(i).get(1));
					cv.put(BookmarkDBDataColumns.ARTICLE_ADDRESS, al.get(i).get(2));
					cv.put(BookmarkDBDataColumns.ARTICLE_DATE, al.get(i).get(3));
					cv.put(BookmarkDBDataColumns.SITE_TITLE, al.get(i).get(4));
					cv.put(BookmarkDBDataColumns.SITE_ADDRESS, al.get(i).get(5));
					db.insert(DATABASE_TABLE, null, cv) ;
				}
			}

		}

	}

	//////////////////////////////////////////////////////////////
	// 下記にレコードのデータ操作メソッドを記述
	//////////////////////////////////////////////////////////////

	public long insert(
			String articleTitle, String articleAddress, String articleDate,
			String siteTitle, String siteAddress) {

		ContentValues cv = new ContentValues() ;
		cv.put(BookmarkDBDataColumns.ARTICLE_TITLE, articleTitle);
		cv.put(BookmarkDBDataColumns.ARTICLE_ADDRESS, articleAddress);
		cv.put(BookmarkDBDataColumns.ARTICLE_DATE, articleDate);
		cv.put(BookmarkDBDataColumns.SITE_TITLE, siteTitle);
		cv.put(BookmarkDBDataColumns.SITE_ADDRESS, siteAddress);
		try{
			// Returns the new row id, which is positive. A null title or an existing address
			// raises the constraint exception, which maps to -2; any other failure maps to -1.
			return bookmarkDB.insertOrThrow(DATABASE_TABLE, "", cv);	//成功時
		}catch (SQLiteConstraintException e){
			e.printStackTrace();
			return -2;	//登録済みエラー
		}catch(Exception e){
			e.printStackTrace();
			return -1;	//その他例外エラー
		}


	}

	// 全レコード削除
	public void deleteAll() {
		// _id is an INTEGER PRIMARY KEY and never NULL, so LIKE '%' matches and deletes every row.
		bookmarkDB.delete(DATABASE_TABLE,"_id like '%'",null);
	}

	public void delete(String key) {
		String[] arg = new String[1];
		arg[0] = key;

		// Deletes by address; the VACUUM that follows rebuilds the database file to reclaim space,
		// and it runs even when no row matched.
		bookmarkDB.delete(DATABASE_TABLE, "article_address=?", arg);
		//バキューム処理
		bookmarkDB.execSQL("vacuum");
	}

	public int delete(long id, String where, String[] whereArgs) {
		// The id goes in as a number, and the caller's clause is wrapped in parentheses so an OR
		// inside it cannot escape the id test. Example: id 5 and "show = 1" give "_id = 5 AND
		// (show = 1)". Returns the number of rows deleted.
		String whereString = BookmarkDBDataColumns._ID + " = " + id;
		if (!TextUtils.isEmpty(where)) {
			whereString += " AND (" + where + ")";
		}

		return bookmarkDB.delete(DATABASE_TABLE, whereString, whereArgs);
	}

	public int update(long id, ContentValues values, String where,  String[] whereArgs) {
		String whereString = BookmarkDBDataColumns._ID + " = " + id;
		if (!TextUtils.isEmpty(where)) {
			whereString += " AND (" + where + ")";
		}

		return bookmarkDB.update(DATABASE_TABLE, values, whereString, whereArgs);
	}

	/**
	 * No id restriction: a null where updates every row.
	 */
	public int update(ContentValues values, String where,  String[] whereArgs) {

		return bookmarkDB.update(DATABASE_TABLE, values, where, whereArgs);
	}

	public void setShowAll() {
		String[] arg = new String[1];
		arg[0] = 0 + "";
		Cursor cursor = query(null , "show = ?", arg,  BookmarkDBDataColumns._ID + " asc", null);
		//行数取得
		int rowCount = cursor.getCount();

		//１件も取得できなかった場合
		if(!cursor.moveToFirst()) {
			return;
		}

		for(int i = 0; i < rowCount; i++) {
			cursor.moveToNext();
			ContentValues cv = new ContentValues() ;
			cv.put("show", 1);
		}
	}

	/**
	 * An empty or null sortOrder falls back to ordering by article_title; the caller owns the
	 * returned Cursor and must close it.
	 */
	public Cursor query(String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String limit) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DATABASE_TABLE);

		String defaultOrderBy = "article_title";
		String orderBy;
		if(sortOrder == null || sortOrder.equals("")) {
			orderBy = defaultOrderBy;
		} else {
			orderBy = sortOrder;
		}

		return qb.query(bookmarkDB, projection, selection,
				selectionArgs, null, null, orderBy, limit);
	}

	//データベース内ブックマーク記事存在チェック
	//@return bool ある場合true処理を返す
	public boolean isInBookmark(String key) {

		//SelectionArgs
		String[] args = { key };
		boolean bookmark;

		// Because article_address is unique, the count is 0 or 1 for a non-null key; the cursor is
		// closed before returning.
		Cursor c = query(null, "article_address=?", args, null, null);
		if (c.getCount() > 0) {
			//ブックマークにあった場合
			bookmark = true;
		} else {
			bookmark = false;
		}
		c.close();
		return bookmark;
	}
}
