/*
 * Form for naming a vehicle and its registration plate and saving it to the database. The OK
 * button checks that both fields are filled. It inserts the vehicle when its id is 0 and updates
 * it otherwise, then returns its id with result code 2 after an insert or RESULT_OK after an
 * update, and finishes. A layout listener hides the descriptive labels while the soft keyboard
 * takes more than 15% of the window height. The field texts survive recreation through the
 * instance-state bundle.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.EditTextUppercase;
import com.prinotor.android.lib.ParkingSMS.R;

public class YourVehicleActivity extends Activity {
	EditText editTextVehicleName;
	EditTextUppercase editTextRegistrationPlate;
	CheckBox cbUppercase;
	
	TextView txtName;
	TextView txtDesc;
	TextView txtYourVehicle;

	private Vehicle vehicle = new Vehicle();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_vehicle);
		
		editTextVehicleName = (EditText)findViewById(R.id.editTextVehicleName);
		editTextRegistrationPlate = (EditTextUppercase)findViewById(R.id.editTextRegistrationPlate);
		cbUppercase = (CheckBox)findViewById(R.id.checkBoxJustCappitallLetters);

		editTextRegistrationPlate.setCheckBoxUppercase(cbUppercase);
		
		txtName = (TextView)findViewById(R.id.textViewNameDesc);
		txtDesc = (TextView)findViewById(R.id.textViewREgistrationDesc);
		txtYourVehicle = (TextView)findViewById(R.id.textView3);
		
		init_data(savedInstanceState);
		
		Button btn = (Button)findViewById(R.id.btnOK);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vehicle.setDescription(editTextVehicleName.getText().toString());
				vehicle.setRegistration(editTextRegistrationPlate.getText().toString());

				// Both checks run before the database is opened, so an empty field costs no
				// database work and keeps the activity open.
				if(vehicle.getDescription().length() == 0){
					Toast.makeText(YourVehicleActivity.this, R.string.please_enter_vehicle_name,
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(vehicle.getRegistration().length() == 0){
					Toast.makeText(YourVehicleActivity.this, R.string.please_enter_vehicle_registration_plate,
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				DbAdapter db = new DbAdapter(YourVehicleActivity.this);
				db.open();

				int rez = RESULT_OK;
				try {
					if(vehicle.getId() == 0){
						db.insert(vehicle);
						// result code 2 marks a newly inserted vehicle
						rez = 2;
					}
					else{
						db.update(vehicle);
					}
				} 
				catch (SQLException e) {
					Toast.makeText(YourVehicleActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				finally{
					db.close();
				}

				Intent intent = new Intent();
				// The id is read after insert or update, so the caller gets the id the vehicle has
				// after saving.
				intent.putExtra("vehicle_id", vehicle.getId());

				// When this activity is embedded in a parent activity, the result has to be set on
				// the parent, or the caller would not receive it.
				if(getParent() == null){
					setResult(rez, intent);
				}
				else{
					getParent().setResult(rez, intent);
				}

				finish();
			}
		});
		
		final View contentView = findViewById(R.id.content_view);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);

				int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before it.
				int keypadHeight = screenHeight - r.bottom;

				// Example: a root height of 1920 with r.bottom at 1000 gives 920, more than 288,
				// so the keyboard counts as open. With r.bottom at 1820 the gap is 100, so it
				// counts as closed.
				if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					if (!isKeyboardShowing) {
						isKeyboardShowing = true;
						onKeyboardVisibilityChanged(true);
					}
				}
				else {
					// keyboard is closed
					if (isKeyboardShowing) {
						isKeyboardShowing = false;
						onKeyboardVisibilityChanged(false);
					}
				}
			}
		});
	}
	
	/**
	 * Remembers the last state, so onKeyboardVisibilityChanged fires only when the state flips,
	 * not on every layout pass.
	 */
	boolean isKeyboardShowing = false;
	void onKeyboardVisibilityChanged(boolean opened) {
		// The three labels are hidden while the keyboard is open and shown again once it closes.
		int visibility = View.VISIBLE;
		if(opened)
			visibility = View.GONE;
			
		txtDesc.setVisibility(visibility);
		txtName.setVisibility(visibility);
		txtYourVehicle.setVisibility(visibility);
	}
	
	/**
	 * On a first start there is nothing to restore. Otherwise the keys are the text of the same
	 * string resources that onSaveInstanceState writes under, with empty text as the default.
	 */
	private void init_data(Bundle savedInstanceState){
		if(savedInstanceState == null)
			return;
		
		editTextVehicleName.setText(
				savedInstanceState.getString(getString(R.string.Vehicle_name),""));
		editTextRegistrationPlate.setTextStrict(
				savedInstanceState.getString(getString(R.string.Registration_plate),""));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(getString(R.string.Vehicle_name), editTextVehicleName.getText().toString());
		outState.putString(getString(R.string.Registration_plate), editTextRegistrationPlate.getText().toString());
	}
	
}
