/*
 * Exposes the app's SQLite database through a content Uri whose last path segment is used directly
 * as the table name. Each write notifies observers of the given Uri, and query cursors are
 * registered on that same Uri, so a list showing such a cursor reloads after inserts, updates or
 * deletes made through this provider.
 */
package cn.privedor.uwayparking.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.privedor.uwayparking.database.MySQLiteDatabase;

/**
 * 本地数据库的内容提供者，Uri的最后一段为表名（history、message）
 */
public class MyContentProvider extends ContentProvider {
    private MySQLiteDatabase database;

    public static Uri getUri(String authority, String table) {
        return Uri.withAppendedPath(Uri.parse(authority), table);
    }

    @Override
    public boolean onCreate() {
        database = new MySQLiteDatabase(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // 默认最新的记录在前
        Cursor cursor = database.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
                selectionArgs, null, null, sortOrder == null ? "_id DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended, e.g. row 5 gives .../history/5; SQLiteDatabase.insert
        // returns -1 when the insert fails, and that then ends the Uri.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
