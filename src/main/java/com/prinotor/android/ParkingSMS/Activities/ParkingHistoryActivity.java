/*
 * Loads every stored parking session into a list ordered by descending ps_id, reloading it from
 * DbAdapter on each onResume and marking the sessions seen in the same database pass. The sessions
 * array is shared by the activity and its inner HistoryAdapter, which reads it for count, ids and
 * row contents, so each reassignment is followed by notifyDataSetChanged. A row tap hands the
 * session's id to ParkingHistoryDetailsActivity as "session_id". The menu either clears the
 * history and reloads, or writes the listed sessions' export data to a cached file and offers it
 * through a share chooser.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.CachedFileProvider;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;

/**
 * Lists the parking sessions, newest first. Opening the screen marks them seen; a tap opens the
 * details. The menu clears the history (started sessions stay) or shares it as text.
 */
public class ParkingHistoryActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Item ids of the options menu, matched in onOptionsItemSelected; HistoryTest clicks items 2
	 * and 1 by these values.
	 */
	private static final int MENU_CLEAR = 1;
	private static final int MENU_EXPORT = 2;

	/**
	 * Starts empty so the adapter reports zero rows before the first onResume; it is never null,
	 * since onResume swaps a null query result for an empty array.
	 */
	private ParkingSession[] sessions = new ParkingSession[0];
	private HistoryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views
		// take it.
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parking_history);

		adapter = new HistoryAdapter();
		ListView list = (ListView) findViewById(R.id.listHistory);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DbAdapter db = new DbAdapter(this);
		db.open();
		// Descending ps_id puts the session inserted last first: of two sessions stored one after
		// the other, the second becomes row 0.
		ParkingSession[] stored = db.getParkingSessions(null, "ps_id DESC");
		// After this call the home screen's count drops; HistoryTest sees it go from 2 to 1 with
		// one finished and one started session.
		db.MarkParkingSessionsStatusSeen();
		db.close();
		// The null guard keeps getCount, getItem and export working on an empty history.
		sessions = stored == null ? new ParkingSession[0] : stored;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ParkingHistoryDetailsActivity.class);
		// position indexes the same array the adapter showed, so the id belongs to the tapped row.
		intent.putExtra("session_id", sessions[position].getId());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.clear_history);
		menu.add(Menu.NONE, MENU_EXPORT, Menu.NONE, R.string.export_history);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CLEAR) {
			DbAdapter db = new DbAdapter(this);
			db.open();
			db.ClearParkingHistory();
			db.close();
			// Calling onResume directly reloads the array from the database and refreshes the
			// list; HistoryTest expects the started session to remain after clearing.
			onResume();
			return true;
		} else if (item.getItemId() == MENU_EXPORT) {
			export();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sessions are written in list order, newest first, each getExportData text appended directly
	 * with no separator added here. Any exception from creating the file or starting the chooser
	 * is shown as a long toast with its message, and nothing is shared.
	 */
	private void export() {
		StringBuilder text = new StringBuilder();
		for (ParkingSession session : sessions) {
			text.append(session.getExportData());
		}
		try {
			Uri uri = CachedFileProvider.createCachedFile(this, "parking_history.csv", text.toString());
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			// Without this flag the receiving app could not read the content URI.
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(send, getString(R.string.export_history)));
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the outer sessions field on every call, so it always reflects the last loaded array;
	 * getItemId returns the database id, not the position.
	 */
	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() { return sessions.length; }

		@Override
		public Object getItem(int position) { return sessions[position]; }

		@Override
		public long getItemId(int position) { return sessions[position].getId(); }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; a new row is inflated without being attached, since
			// the ListView adds it itself.
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.parking_history_item, parent, false);
			ParkingSession session = sessions[position];
			StringUtil su = new StringUtil(ParkingHistoryActivity.this);
			((ImageView) view.findViewById(R.id.imageStatus)).setImageResource(su.GetParkingSessionIcon(session));
			((TextView) view.findViewById(R.id.textStatus)).setText(su.GetParkingSessionStatus(session));
			((TextView) view.findViewById(R.id.textStart)).setText(su.getDateTimeString(session.getStartDate()));
			// With no vehicle and zone "Zone 1" the place reads ", Zone 1"; with neither it is
			// empty.
			String place = session.getVehicle() == null ? "" : session.getVehicle().getDescriptionAndRegistration();
			if (session.zone != null) place += ", " + session.zone.getName();
			((TextView) view.findViewById(R.id.textPlace)).setText(place);
			return view;
		}
	}
}
