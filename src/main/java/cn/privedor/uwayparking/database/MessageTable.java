/*
 * Defines the local message table, whose rows are a title, content and time, all stored as text.
 * It provides the CREATE TABLE statement used by MySQLiteDatabase and a loader over its four
 * columns.
 */
package cn.privedor.uwayparking.database;

import android.content.Context;
import android.content.CursorLoader;

import cn.privedor.uwayparking.provider.MyContentProvider;

/**
 * Local table definition of message
 */
public class MessageTable {
    public static final String TABLE_NAME = "message";
    public static final String _ID = "_id";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String TIME = "time";

    /**
     * Time is stored as TEXT, so the database compares and sorts it as a string.
     */
    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + MessageTable.TABLE_NAME + " ("
            + MessageTable._ID + " INTEGER PRIMARY KEY,"
            + MessageTable.TITLE + " TEXT,"
            + MessageTable.CONTENT + " TEXT,"
            + MessageTable.TIME + " TEXT"
            + " )";

    public static final String COMMA_SEP = ",";
    public static final String SPACE = " ";

    /**
     * Must differ from HistoryTable's loader id of 1 when both run in one LoaderManager.
     */
    public static final int LOADER_ID = 2;

    public static CursorLoader getCursorLoader(Context context){
        final String[] PROJECTION = {
                MessageTable._ID,
                MessageTable.TITLE,
                MessageTable.CONTENT,
                MessageTable.TIME
        };
        // No selection or sort order is given, so the loader returns every message row.
        return new CursorLoader(context, MyContentProvider.getUri("content://cn.privedor.uwayparking.provider.MyContentProvider", TABLE_NAME), PROJECTION, null, null, null);
    }
}
