/*
 * The database is opened only around the single lookup, and its result decides between the details
 * list and the not-found text. Only the list branch attaches an adapter and a click listener.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.AlarmInfo;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;
import com.prinotor.android.ParkingSMS.UI.ParkingHistoryDetailsAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

/**
 * Shows one parking session, given by the long extra "session_id". Opened from the alarm's
 * Details action (ALARM_DISPLAY_DETAILS), it also dismisses that alarm's notification.
 */
public class ParkingHistoryDetailsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parking_history_details);

		// Checked by action, so an open from the history list leaves notifications alone; the
		// AlarmInfo is rebuilt from the extras of the same intent.
		if ("ALARM_DISPLAY_DETAILS".equals(getIntent().getAction())) {
			AlarmNotificationService.DismissAlarmNotifications(this, new AlarmInfo(getIntent()));
		}

		DbAdapter db = new DbAdapter(this);
		db.open();
		ParkingSession session = db.getParkingSession(getIntent().getLongExtra("session_id", 0));
		db.close();

		ListView list = (ListView) findViewById(R.id.listDetails);
		TextView notFound = (TextView) findViewById(R.id.textNotFound);
		// For an unknown id such as 999, or a missing extra (read as 0), the list is hidden and
		// textNotFound shown; the early return leaves the list without an adapter.
		if (session == null) {
			list.setVisibility(View.GONE);
			notFound.setVisibility(View.VISIBLE);
			return;
		}
		final ParkingHistoryDetailsAdapter adapter = new ParkingHistoryDetailsAdapter(session);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the first row reacts, toggling the adapter between its collapsed and
				// expanded row sets; HistoryTest sees the row count grow and then return to its
				// collapsed value.
				if (position == 0) adapter.switchCollapse();
			}
		});
	}
}
