/*
 * Reuses the SendSmsActivity screen to configure a home-screen widget for one parking setup. The
 * start-parking actions are redirected to saveWidget. saveWidget copies the session's vehicle,
 * town, zone, start and alarm settings into WidgetPrefs under the widget id, refreshes that widget
 * and returns RESULT_OK. The widget id comes from the launching intent; without a valid one the
 * activity closes at once, leaving the canceled result.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.QuickParkingSmsWidgetProvider;
import com.prinotor.android.ParkingSMS.WidgetPrefs;
import com.prinotor.android.lib.ParkingSMS.R;

public class ConfigureSendSmsWidgetActivity extends SendSmsActivity {
    
    /**
     * Stays INVALID_APPWIDGET_ID until it is read from the intent extras; saveWidget stores and
     * returns the prefs under this id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // btnSendSMS, sendSmsListAdapter and session are not declared here; they are inherited
        // from SendSmsActivity.
        super.onCreate(savedInstanceState);
        
        TextView tvTitle = (TextView)this.findViewById(R.id.title_text);
        tvTitle.setText(R.string.widget_configuraton);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        	
            Toast.makeText(this, R.string.invalid_widget_id, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        btnSendSMS.setText( R.string.add_widget );
        
        // Gives the widget a default name from the zone name when none has been entered yet.
        if ( sendSmsListAdapter.widgetName.length() == 0 && session.zone != null  ) {
        	sendSmsListAdapter.widgetName =
        			WidgetPrefs.makeName( session.zone.getName() );
        }
        
    }

    @Override
    protected boolean askForSelectedCityNotInYourCountry() {
    	// Skips the country question and saves the widget at once; the caller ignores the
    	// returned value.
    	saveWidget();
    	return true;
    }
    
    @Override 
    protected void askForStartParkingWithDetails() {
    	saveWidget();
    }

    /**
     * Routes this start-parking entry point to saveWidget, like the other overrides.
     */
    protected void askForStartParking() {
        saveWidget();
    }

    @Override
    protected void startParking( ) {
        saveWidget();
    }
    
    protected void saveWidget() {

        // Returns without a message while the vehicle, town or zone is unset; the activity stays
        // open with its canceled result.
        if ( session.getVehicle() == null ) return;
        if ( session.town == null ) return;
        if ( session.zone == null ) return;

        if ( sendSmsListAdapter.widgetName.length() == 0 && session.zone != null  ) {
        	sendSmsListAdapter.widgetName =
        			WidgetPrefs.makeName( session.zone.getName() );
        }
        
        // Reached only if the name is still empty after the zone-based default above.
        if ( sendSmsListAdapter.widgetName.length() == 0  ) {
            Toast.makeText(this, R.string.please_enter_widget_name , Toast.LENGTH_LONG).show();
        	return;
        }
        
        WidgetPrefs widgetPrefs = new WidgetPrefs();

        widgetPrefs.mCarName = session.getVehicle().getDescription();
        widgetPrefs.mCarId = session.getVehicle().getId();

        widgetPrefs.mPlaceId = session.town.Id;
        widgetPrefs.mPlaceName = session.town.getName();

        widgetPrefs.mZoneSmsNumber = session.zone.getSmsNumber();
        widgetPrefs.mZoneId = session.zone.getId();
        widgetPrefs.mZoneTextColor = session.zone.getBoja();
        widgetPrefs.mZoneBackColor = session.zone.getBojaPozadine();

        widgetPrefs.mStartFlag = session.getStartFlag();
        widgetPrefs.mStartInMinutes = session.getStartInMinutes();
        widgetPrefs.mMessagesCount = session.getMessagesCount();

        widgetPrefs.mAlarmIsOn = session.alarm.IsOn;
        widgetPrefs.mAlarmOnlyForLastParking = session.alarm.OnlyForLastParking;
        widgetPrefs.mAlarmMinutesBefore = session.alarm.MinutesBefore;

        // Long names are cut, e.g. a 130-character name keeps its first 100 characters.
        if(sendSmsListAdapter.widgetName.length() > 100) {
            widgetPrefs.mWidgetName = sendSmsListAdapter.widgetName.substring(0, 100); // Keep only the first 100 chars of the name
        } else {
            widgetPrefs.mWidgetName = sendSmsListAdapter.widgetName;
        }
        widgetPrefs.store( this, mAppWidgetId );

        Context context = this;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        QuickParkingSmsWidgetProvider widgetProvider = new QuickParkingSmsWidgetProvider();
        // Calls the provider's onUpdate directly for just this widget id, after the prefs have
        // been stored.
        widgetProvider.onUpdate(context, appWidgetManager, new int[] { mAppWidgetId } );
        
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
        setResult(RESULT_OK, resultValue);
        finish();
        
    }

    @Override
    public void onWidgetNameClicked() {
        // open dialog to set widget name
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.widget_name_1);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText( sendSmsListAdapter.widgetName );
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores the text exactly as typed, even if empty; saveWidget then falls back to a
                // name built from the zone. Cancel leaves the name unchanged.
                sendSmsListAdapter.widgetName = input.getText().toString();
                sendSmsListAdapter.notifyDataSetChanged();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        AlertDialog alertDialog = alert.create();
        // Opens the keyboard together with the dialog so the name can be edited at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }

    @Override
    protected boolean isWidgetConfig() {
        // Returns true unconditionally for this subclass.
        return true;
    }
}
