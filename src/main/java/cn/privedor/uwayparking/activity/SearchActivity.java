/*
 * Lets the user search for a place and returns its coordinates to the caller. An empty input shows
 * saved history loaded from the content provider through a loader, while typing swaps the same
 * ListView to city POI search results. isHistoryAdapter records which adapter is installed, which
 * decides both when to swap and where onItemClick reads the tapped row from. A tap stores the
 * place in history and finishes with RESULT_OK plus latitude and longitude.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.database.HistoryTable;
import cn.privedor.uwayparking.provider.MyContentProvider;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements
		TextWatcher, OnGetPoiSearchResultListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private EditText searchInput;
	private SimpleCursorAdapter historyAdapter;
	private SimpleAdapter searchAdapter;
	private PoiSearch poiSearch;
	private ListView listView;
	private ArrayList<Map<String, Object>> searchResult;
	/**
	 * True while the history adapter is on the list; afterTextChanged swaps adapters only when
	 * this flag changes.
	 */
	private boolean isHistoryAdapter = true;
	private ContentResolver contentResolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		searchInput = (EditText) findViewById(R.id.search_input);
		searchInput.addTextChangedListener(this);

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
			}
		});

		String[] from = {"name", "address"};
		int[] to = {R.id.name, R.id.address};

		// Starts with no cursor; the loader supplies one, and the observer flag lets the adapter
		// react to content changes.
		historyAdapter = new SimpleCursorAdapter(this,
				R.layout.search_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(historyAdapter);
		listView.setOnItemClickListener(this);

		searchResult = new ArrayList<>();
		// Bound to searchResult, which onGetPoiResult refills in place before notifying.
		searchAdapter = new SimpleAdapter(this, searchResult,
				R.layout.search_item, from, to);

		contentResolver = getContentResolver();
		// The loader result reaches the adapter through onLoadFinished, and onLoaderReset drops
		// it.
		getLoaderManager().initLoader(HistoryTable.LOADER_ID, null, this);

		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the search object created in onCreate.
		poiSearch.destroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return HistoryTable.getCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		historyAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		historyAdapter.swapCursor(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() == 0) {
			if (!isHistoryAdapter) {
				isHistoryAdapter = true;
				listView.setAdapter(historyAdapter);
			}
		} else {
			if (isHistoryAdapter) {
				isHistoryAdapter = false;
				listView.setAdapter(searchAdapter);
			}
			// Each text change starts a new search, and results arrive asynchronously in
			// onGetPoiResult.
			poiSearch.searchInCity(new PoiCitySearchOption().city(getString(R.string.city)).keyword(s.toString()));
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Cleared first so a null result or one without POIs leaves the list empty.
		searchResult.clear();
		if (result != null && result.getAllPoi() != null) {
			List<PoiInfo> lists = result.getAllPoi();
			// Looks at no more than the first 10 POIs and skips those without a location, e.g. 2
			// unlocated among the first 10 leaves 8 rows.
			for (int i = 0; i < 10 && i < lists.size(); ++i) {
				if (lists.get(i).location != null) {
					Map<String, Object> map = new HashMap<>();
					map.put("name", lists.get(i).name);
					map.put("address", lists.get(i).address);
					map.put("latitude", lists.get(i).location.latitude);
					map.put("longitude", lists.get(i).location.longitude);
					searchResult.add(map);
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Uri uri = MyContentProvider.getUri("content://cn.privedor.uwayparking.provider.MyContentProvider", "history");
		String name, address;
		Double latitude, longitude;
		// The flag tells whether position indexes the history cursor or searchResult.
		if (isHistoryAdapter) {
			Cursor cursor = historyAdapter.getCursor();
			cursor.moveToPosition(position);
			int nameColumnIndex = cursor.getColumnIndex("name");
			int addressColumnIndex = cursor.getColumnIndex("address");
			int latitudeColumnIndex = cursor.getColumnIndex("latitude");
			int longitudeColumnIndex = cursor.getColumnIndex("longitude");
			name = cursor.getString(nameColumnIndex);
			address = cursor.getString(addressColumnIndex);
			latitude = cursor.getDouble(latitudeColumnIndex);
			longitude = cursor.getDouble(longitudeColumnIndex);
		} else {
			name = searchResult.get(position).get("name").toString();
			address = searchResult.get(position).get("address").toString();
			latitude = Double.parseDouble(searchResult.get(position).get("latitude").toString());
			longitude = Double.parseDouble(searchResult.get(position).get("longitude").toString());
		}
		// Deleting by name before inserting leaves one history row per place name, even when an
		// existing entry is picked again.
		contentResolver.delete(uri, "name=?", new String[] {name});
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("address", address);
		contentValues.put("latitude", latitude);
		contentValues.put("longitude", longitude);
		contentResolver.insert(uri, contentValues);
		// The coordinates go back as double extras with RESULT_OK.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
