/*
 * Wraps one SQLite table of feed sites, each with a title, site address, RSS address, point, show
 * flag and user order. The database is opened writable in the constructor and stays open until
 * close. Title, site address and RSS address are unique, so inserts can fail on duplicates; the
 * six- and five-argument insert overloads then refresh the point of the row with the same RSS
 * address. updateShow, the insert fallback and updateUsersOrder key rows by RSS address, and
 * updateUsersOrder writes order and show flags from a drag list in one transaction.
 */
package net.cynerel.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import net.cynerel.base.sort.DragListAdapter;
import net.cynerel.base.sort.DragListItem;

public class SitesDB {
  private static final String DATABASE_TABLE = "sitesTable";
  private SQLiteDatabase mSitesDB;

  public static interface DataColumns extends BaseColumns {
    public static final String TITLE = "title";
    public static final String SITE_ADDRESS = "site_address";
    public static final String RSS_ADDRESS = "rss_address";
    public static final String POINT = "point";
    public static final String SHOW = "show";
    public static final String USERS_ORDER = "users_order";
    public static final String _ID = "_id";
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    Context mContext;

    private static final String DATABASE_NAME = "Sites";
    private static final int DATABASE_VERSION = 2;

    /**
     * Unique constraints on title, site_address and rss_address make a second site with any of
     * those values fail to insert. Point is declared real, though callers pass it as a string.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" +
            DataColumns._ID + " integer primary key autoincrement, " +
            DataColumns.TITLE + " text unique not null," +
            DataColumns.SITE_ADDRESS + " text unique," +
            DataColumns.RSS_ADDRESS + " text unique," +
            DataColumns.POINT + " real," +
            DataColumns.SHOW + " integer," +
            DataColumns.USERS_ORDER + " integer);";


    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE);
    }

    /**
     * The table is dropped and recreated, losing its rows, only for three specific package names
     * upgrading from version 1; every other upgrade leaves the table untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if((mContext.getPackageName().equals("jp.gr.java_conf.se.matome.dqnplus") ||
          mContext.getPackageName().equals("jp.gr.java_conf.se.matome.soccer") ||
          mContext.getPackageName().equals("net.cynerel.matome.baseball")) &&
          oldVersion == 1 && newVersion >= 2){
        db.execSQL("DROP TABLE IF EXISTS sitesTable");
        onCreate(db);
      }
    }
  }

  public SitesDB(Context context) {
    mSitesDB = new DatabaseHelper(context).getWritableDatabase();
  }

  /**
   * An empty or null sortOrder sorts by title. limit passes through as the SQL LIMIT text, with
   * null meaning no limit.
   */
  public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(DATABASE_TABLE);

    String orderBy;
    if(sortOrder == null || sortOrder.equals("")) {
      orderBy = DataColumns.TITLE;
    } else {
      orderBy = sortOrder;
    }

    return qb.query(
        mSitesDB, projection, selection, selectionArgs, null, null, orderBy, limit);
  }

  /**
   * Defaults show to 1, so new sites are visible.
   */
  public long insert(String title, String siteAddress, String rssAddress, String point, String userOrder){
    return insert(title, siteAddress, rssAddress, point, userOrder, 1);
  }

  public long insert(String title, String siteAddress, String rssAddress, String point, String userOrder, int show){
    long rowID = 0;
    ContentValues values = new ContentValues();
    values.put(DataColumns.TITLE, title);
    values.put(DataColumns.SITE_ADDRESS, siteAddress);
    values.put(DataColumns.RSS_ADDRESS, rssAddress);
    values.put(DataColumns.POINT, point);
    values.put(DataColumns.USERS_ORDER, userOrder);
    values.put(DataColumns.SHOW, show);
    // SQLiteDatabase.insert normally returns -1 on a failed insert rather than throwing, so a
    // duplicate usually arrives as -1. The catches map thrown exceptions to -2 and -1.
    try{
      rowID = mSitesDB.insert(DATABASE_TABLE, "", values);
    }catch(SQLiteConstraintException e){
      e.printStackTrace();
      rowID = -2;
    }catch(Exception e){
      e.printStackTrace();
      rowID = -1;
    }
    // On any failure the point is refreshed on the row matching rssAddress, so re-adding an
    // existing feed updates its point. If no row has that address, the update changes nothing.
    if (rowID < 0) {
      values = new ContentValues();
      values.put(DataColumns.POINT, point);
      mSitesDB.update(DATABASE_TABLE, values, DataColumns.RSS_ADDRESS + "=?", new String[]{rssAddress});
    }
    return rowID;
  }
  /**
   * Unlike the other overloads, this one does not absorb failure: any non-positive row id,
   * including -1 and -2 from the catches, becomes an SQLException.
   */
  public long insert(ContentValues values){
    long rowID = 0;
    try{
      rowID = mSitesDB.insert(DATABASE_TABLE, "", values);
    }catch(SQLiteConstraintException e){
      e.printStackTrace();
      rowID = -2;
    }catch(Exception e){
      e.printStackTrace();
      rowID = -1;
    }
    if (rowID <= 0) {
      throw new SQLException("Failed to insert row");
    }
    return rowID;
  }

  /**
   * The id always restricts the delete, and an extra where is ANDed inside parentheses so an OR in
   * it cannot widen the match beyond that id. Returns the number of rows removed.
   */
  public int delete(long id, String where, String[] whereArgs){
    String pk;
    pk = DataColumns._ID + " = " + id;
    if (!TextUtils.isEmpty(where)){
      pk = pk + " AND (" + where + ")";
    }
    return mSitesDB.delete(DATABASE_TABLE, pk, whereArgs);
  }

  public void delete(String rssAddress) {
    String[] args = {  rssAddress };
    mSitesDB.delete(DATABASE_TABLE, "rss_address=?", args );
  }

  public void deleteAll() {
    // _id is an integer primary key and never null, so LIKE '%' matches every row.
    mSitesDB.delete(DATABASE_TABLE, "_id like '%'", null);
  }

  /**
   * Same id-first filter as delete; returns the number of rows changed.
   */
  public int update(long id, ContentValues values, String where, String[] whereArgs) {
    String pk;
    pk = DataColumns._ID + " = " + id;
    if (!TextUtils.isEmpty(where)){
      pk = pk + " AND (" + where + ")";
    }
    return mSitesDB.update(DATABASE_TABLE, values, pk, whereArgs);
  }
  public int update(ContentValues values, String where, String[] whereArgs) {
    return mSitesDB.update(DATABASE_TABLE, values, where, whereArgs);
  }
  /**
   * Calling close twice does nothing the second time because of the isOpen check.
   */
  public void close(){
    if(mSitesDB.isOpen()){
      mSitesDB.close();
    }
  }
  @Override
  protected void finalize() throws Throwable {
    if(mSitesDB.isOpen()) {
      mSitesDB.close();
    }
    super.finalize();
  }

  /**
   * Rows are matched by RSS address and given users_order equal to their adapter position, so the
   * third item gets 2. If any update throws, setTransactionSuccessful is skipped and
   * endTransaction rolls back every change.
   */
  public void updateUsersOrder(DragListAdapter mAdapter) {
    mSitesDB.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      for (int i = 0; i < mAdapter.getCount(); i++) {
        DragListItem item = (DragListItem) mAdapter.getItem(i);
        // One ContentValues is reused across passes, so it is cleared first to drop the previous
        // item's values.
        values.clear();
        values.put(DataColumns.USERS_ORDER, i);
        values.put(DataColumns.SHOW, item.getmShow());
        mSitesDB.update(DATABASE_TABLE, values, DataColumns.RSS_ADDRESS + "=?", new String[]{item.getmRssAddress()});
      }
      mSitesDB.setTransactionSuccessful();
    } finally {
      mSitesDB.endTransaction();
    }
  }

  /**
   * Sets show for the row with that RSS address; with no match the table is unchanged.
   */
  public void updateShow(String address, int show) {
    ContentValues values = new ContentValues();
    values.put(DataColumns.SHOW, show);
    mSitesDB.update(DATABASE_TABLE, values, DataColumns.RSS_ADDRESS + "=?", new String[]{address});
  }

  /**
   * Makes hidden sites visible. The query finds rows with show 0, and each loop pass updates every
   * such row to 1, so none remain after the first pass. With no hidden rows nothing is written.
   */
  public void setShowAll() {
    String[] params = { "0" };
    Cursor cursor = query(null, "show = ?", params, "point desc", null);
    int len = cursor.getCount();
    if(cursor.moveToFirst()) {
      for (int i = 0; i < len; i++) {
        ContentValues values = new ContentValues();
        values.put(DataColumns.SHOW, 1);
        update(values, "show = ?", params);
        cursor.moveToNext();
      }
    }
    cursor.close();
  }
}
