/*
 * Defines the local history table, whose rows are a named place with an address and coordinates.
 * It provides the CREATE TABLE statement used by MySQLiteDatabase, and a loader that reads every
 * column through the app's content provider.
 */
package cn.privedor.uwayparking.database;

import android.content.Context;
import android.content.CursorLoader;

import cn.privedor.uwayparking.provider.MyContentProvider;

public class HistoryTable {
    public static final String TABLE_NAME = "history";
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";

    /**
     * Expands to a table with an integer primary key, text name and address, and real longitude
     * and latitude columns.
     */
    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + HistoryTable.TABLE_NAME + " ("
            + HistoryTable._ID + " INTEGER PRIMARY KEY,"
            + HistoryTable.NAME + " TEXT,"
            + HistoryTable.ADDRESS + " TEXT,"
            + HistoryTable.LONGITUDE + " REAL,"
            + HistoryTable.LATITUDE + " REAL"
            + " )";

    public static final String COMMA_SEP = ",";
    public static final String SPACE = " ";

    /**
     * Distinguishes this loader from MessageTable's loader, which uses 2, within one
     * LoaderManager.
     */
    public static final int LOADER_ID = 1;

    public static CursorLoader getCursorLoader(Context context){
        final String[] PROJECTION = {
                HistoryTable._ID,
                HistoryTable.NAME,
                HistoryTable.ADDRESS,
                HistoryTable.LONGITUDE,
                HistoryTable.LATITUDE
        };
        // Queries the URI that MyContentProvider.getUri builds from the authority and table name,
        // with no selection or sort order, so every history row comes back.
        return new CursorLoader(context, MyContentProvider.getUri("content://cn.privedor.uwayparking.provider.MyContentProvider", TABLE_NAME), PROJECTION, null, null, null);
    }
}
