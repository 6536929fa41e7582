/*
 * Lets the user create, edit, favorite or delete one vehicle and stores the change through
 * DbAdapter. onCreate binds the views and listeners, then init_data loads the vehicle named by the
 * "vehicle_id" intent extra, or keeps a blank one. Field text is restored from the saved instance
 * state after recreation. OK inserts or updates the row, delete removes it after a confirmation
 * dialog, and each returns a distinct result code with the vehicle id to the caller or to the
 * parent activity. A layout listener guesses keyboard visibility from the visible window height
 * and hides the two description labels while the keyboard is up.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.EditTextUppercase;
import com.prinotor.android.lib.ParkingSMS.R;

public class EditVehicleActivity2 extends Activity {

    EditText editTextVehicleName;
    EditTextUppercase editTextRegistrationPlate;

    TextView txtName;
    TextView txtRegistration;

    CheckBox cbJustCapital;
    CheckBox cbAllowSameNames;

    private ImageView imgFav;
    private ImageView imgDelete;

    /**
     * Starts as a blank Vehicle whose id of 0 marks a vehicle not yet in the database. init_data
     * replaces it with the stored row when an id is passed in, and leaves it null if that lookup
     * fails.
     */
    private Vehicle vehicle = new Vehicle();
    /**
     * Mirrors the star as 0 or 1 and is the only favorite state written to the saved instance
     * state; after recreation it decides which star icon is shown and the vehicle's favorite.
     */
    private Integer favorite_checked = 0;

    /**
     * Remembers the last detected keyboard state, so onKeyboardVisibilityChanged runs only when
     * the state changes and not on every layout pass.
     */
    boolean isKeyboardShowing = false;

    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // already uses it.
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_vehicle);

        editTextVehicleName = (EditText) findViewById(R.id.editTextVehicleName);
        editTextRegistrationPlate = (EditTextUppercase) findViewById(R.id.editTextRegistrationPlate);
        txtName = (TextView)findViewById(R.id.textViewNameDesc);
        txtRegistration = (TextView)findViewById(R.id.textViewREgistrationDesc);

        imgFav = (ImageView)findViewById(R.id.imageFavorite);
        imgDelete = (ImageView)findViewById(R.id.imageDelete);

        cbJustCapital = (CheckBox)findViewById(R.id.checkBoxJustCappitallLetters);
        editTextRegistrationPlate.setCheckBoxUppercase(cbJustCapital);

        cbAllowSameNames = (CheckBox)findViewById(R.id.checkBoxSameNames);
        // The checkbox starts from the stored setting, and each toggle is written back at once,
        // whether the user later presses OK or Cancel.
        cbAllowSameNames.setChecked(MySettings.getAllowDuplicateVehicleNames());
        cbAllowSameNames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MySettings.setAllowDuplicateVehicleNames(isChecked);
            }
        });

        imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the in-memory vehicle is changed here; nothing reaches the database until
                // OK is pressed.
                vehicle.setFavorite(!vehicle.getFavorite());

                if (vehicle.getFavorite()){
                    imgFav.setImageResource(R.drawable.btn_star_big_on);
                    favorite_checked=1;
                }else{
                    imgFav.setImageResource(R.drawable.btn_star_big_off);
                    favorite_checked=0;
                }
            }
        });

        // init_data needs the views found above because it fills them. It may call finish and
        // leave vehicle null, so onCreate returns early and no button listeners are attached.
        init_data(savedInstanceState);
        if (vehicle == null) {
            return;
        }
        setUpDeleteImage();

        Button b = (Button) findViewById(R.id.btnOK);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both fields are copied into the vehicle before validation. The name is checked
                // before the plate, so when both are empty only the name message appears.
                vehicle.setDescription(editTextVehicleName.getText().toString());
                vehicle.setRegistration(editTextRegistrationPlate.getText().toString());

                if (vehicle.getDescription().length() == 0) {
                    Toast.makeText(EditVehicleActivity2.this, R.string.please_enter_vehicle_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (vehicle.getRegistration().length() == 0) {
                    Toast.makeText(EditVehicleActivity2.this, R.string.please_enter_vehicle_registration_plate, Toast.LENGTH_SHORT).show();
                    return;
                }

                DbAdapter db = new DbAdapter(EditVehicleActivity2.this);
                db.open();
                // RESULT_OK marks an update. An insert returns RESULT_FIRST_USER * 2, which is 2
                // because RESULT_FIRST_USER is 1. A delete returns RESULT_FIRST_USER. The caller
                // tells the three outcomes apart by these codes.
                int resultCode = RESULT_OK;

                try {
                    // An id of 0 means the vehicle was never stored, so it is inserted rather than
                    // updated.
                    if (vehicle.getId() == 0) {
                        db.insert(vehicle);
                        resultCode = RESULT_FIRST_USER * 2;
                    } else {
                        db.update(vehicle);
                    }
                } catch (SQLException e) {
                    Toast.makeText(EditVehicleActivity2.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                } finally {
                    db.close();
                }

                Intent intent = new Intent();
                // The extra holds whatever id the vehicle carries after insert or update.
                intent.putExtra("vehicle_id", vehicle.getId());

                // When the activity is embedded in a parent, the result is set on the parent,
                // because the parent is what the caller receives results from.
                if (getParent() == null) {
                    setResult(resultCode, intent);
                } else {
                    getParent().setResult(resultCode, intent);
                }
                finish();
            }
        });
        b = (Button) findViewById(R.id.btnCancel);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View contentView = findViewById(R.id.content_view);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                contentView.getWindowVisibleDisplayFrame(r);

                // The height of the root view minus the bottom of the visible frame is the covered
                // area. For example, with a root height of 2000 and a visible bottom of 1200, the
                // difference is 800, which exceeds 300 (15%), so the keyboard counts as shown. A
                // difference of 100 counts as hidden.
                int heightDiff = contentView.getRootView().getHeight() - r.bottom;
                if (heightDiff > contentView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        onKeyboardVisibilityChanged(true);
                    }
                } else {
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });
    }

    /**
     * The delete icon is visible only for a stored vehicle (non-zero id). Clicking it asks for
     * confirmation, and only the positive button deletes the row and returns RESULT_FIRST_USER
     * with the id. Both dialog buttons share one listener, so the negative button simply does
     * nothing.
     */
    private void setUpDeleteImage() {

        if (vehicle.getId() != 0){
            imgDelete.setVisibility(View.VISIBLE);
        }else{
            imgDelete.setVisibility(View.GONE);
        }

        imgDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (vehicle.getId() != 0) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DbAdapter db = new DbAdapter(EditVehicleActivity2.this);
                                db.open();
                                db.delete(vehicle);
                                db.close();

                                Intent intent = new Intent();
                                intent.putExtra("vehicle_id", vehicle.getId());

                                if (getParent() == null) {
                                    setResult(RESULT_FIRST_USER, intent);
                                } else {
                                    getParent().setResult(RESULT_FIRST_USER, intent);
                                }
                                finish();
                            }
                        }
                    };
                    new AlertDialog.Builder(EditVehicleActivity2.this)
                            .setMessage(getText(R.string.Are_you_sure_you_want_to_delete_vehicle))
                            .setPositiveButton(getText(R.string.yes), clickListener)
                            .setNegativeButton(getText(R.string.no), clickListener).show();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The name and registration labels are hidden while the keyboard is detected and shown again
     * when it goes away.
     */
    void onKeyboardVisibilityChanged(boolean isKeyboardShowing) {
        if (isKeyboardShowing){
            txtRegistration.setVisibility(View.GONE);
            txtName.setVisibility(View.GONE);
        }else{
            txtRegistration.setVisibility(View.VISIBLE);
            txtName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing extra or an id of 0 keeps the blank vehicle for creation. A non-zero id is loaded
     * from the database, and if no row is found the method shows a message, finishes, and returns
     * with vehicle null.
     */
    private void init_data(Bundle savedInstanceState) {

        long vehicle_id = 0;

        if (getIntent().hasExtra("vehicle_id")) {
            vehicle_id = getIntent().getLongExtra("vehicle_id", 0);
        }

        if (vehicle_id != 0) {
            DbAdapter db = new DbAdapter(this);
            db.open();
            vehicle = db.getVehicle(getIntent().getLongExtra("vehicle_id", 0));
            db.close();

            if (vehicle == null) {
                Toast.makeText(this, R.string.vehicle_not_found, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // On a fresh start the views show the vehicle's stored values. After recreation they show
        // the values saved in onSaveInstanceState, and a missing key gives empty text.
        if (savedInstanceState == null) {
            editTextVehicleName.setText(vehicle.getDescription());
            editTextRegistrationPlate.setTextStrict(vehicle.getRegistration());

            if (vehicle.getFavorite()){
                favorite_checked=1;
                imgFav.setImageResource(R.drawable.btn_star_big_on);
            }else{
                favorite_checked=0;
                imgFav.setImageResource(R.drawable.btn_star_big_off);
            }
        } else {
            editTextVehicleName.setText(savedInstanceState.getString(getString(R.string.Vehicle_name), ""));
            editTextRegistrationPlate.setTextStrict(savedInstanceState.getString(getString(R.string.Registration_plate), ""));

            // The saved flag is the string "1" or "0"; anything other than "1" is treated as not
            // favorite.
            if (savedInstanceState.getString("Favorite", "0").compareToIgnoreCase("1") == 0){
                favorite_checked=1;
                vehicle.setFavorite(true);
                imgFav.setImageResource(R.drawable.btn_star_big_on);
            }else{
                favorite_checked=0;
                vehicle.setFavorite(false);
                imgFav.setImageResource(R.drawable.btn_star_big_off);
            }
        }
    }

    /**
     * The keys here must match those read in init_data. Two of them are the resolved texts of
     * string resources, so save and restore must resolve them to the same strings.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(getString(R.string.Vehicle_name), editTextVehicleName.getText().toString());
        outState.putString(getString(R.string.Registration_plate), editTextRegistrationPlate.getText().toString());
        outState.putString("Favorite", favorite_checked.toString());
    }
}
