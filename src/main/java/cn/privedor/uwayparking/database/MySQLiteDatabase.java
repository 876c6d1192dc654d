/*
 * Opens the app's uway.db SQLite database and creates the history and message tables in it.
 */
package cn.privedor.uwayparking.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "uway.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when an existing database has a lower version than this.
     */
    private static final int DATABASE_VERSION = 1;

    public MySQLiteDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Runs only when uway.db does not exist yet.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HistoryTable.SQL_CREATE_ENTRIES);
        db.execSQL(MessageTable.SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
