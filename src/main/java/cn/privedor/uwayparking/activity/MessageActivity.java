/*
 * Lists locally stored messages through a loader. onCreate sets up an adapter with no cursor and
 * starts the loader; the loader's cursor is swapped in when loading finishes and swapped out again
 * on reset. The title, content and time columns map to the matching views in each row.
 */
package cn.privedor.uwayparking.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.database.MessageTable;

/**
 * 本地保存的消息列表
 */
public class MessageActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter messageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        // Created with a null cursor, so the empty view shows until the loader delivers data. Flag
        // 0 leaves re-querying to the loader.
        messageAdapter = new SimpleCursorAdapter(this, R.layout.message_item, null,
                new String[]{MessageTable.TITLE, MessageTable.CONTENT, MessageTable.TIME},
                new int[]{R.id.title, R.id.content, R.id.time}, 0);
        listView.setAdapter(messageAdapter);
        getLoaderManager().initLoader(MessageTable.LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return MessageTable.getCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        messageAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
        // to close.
        messageAdapter.swapCursor(null);
    }
}
