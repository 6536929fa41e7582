/*
 * Keeps the user here until sending SMS is allowed. onResume closes the screen with RESULT_OK when
 * nothing is ungranted and SMS sending is not denied with no-ask; otherwise it redraws the
 * sections that describe what is missing. The OK button asks, in one system dialog, for every
 * ungranted permission that CustomPermisionChecker says can still be requested.
 * onRequestPermissionsResult stores in MySettings, for each denied permission, whether it may be
 * asked again, and finishes once SEND_SMS is granted. firstTimeCheckPermissions is cleared by the
 * first result, which lets the SMS warning appear after a plain denial.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {

    /**
     * Request code that pairs requestPermissions with onRequestPermissionsResult; results carrying
     * any other code are ignored.
     */
    private int REQUEST_READ_ONE_BY_ONE = 101;

    /**
     * While true, no permission result has arrived yet, so the SMS warning stays hidden unless SMS
     * is already denied with no-ask.
     */
    private boolean firstTimeCheckPermissions = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        MySettings.setTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_permissions);
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });
        Button btnShowAppInfo = (Button)findViewById(R.id.btnShowAppInfo);
        btnShowAppInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is visible only when SMS is denied with no-ask, when the app
                // settings screen is the only place left to grant it.
                CustomPermisionChecker.showAppSettings(PermissionsActivity.this);
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every return to the foreground, including coming back from app settings, so a
        // grant made there closes the screen without another tap.
        if (!CustomPermisionChecker.haveUngrantedPermissions(this) && !CustomPermisionChecker.isSendSmsPermisionDeniedWithNoAsk(this)) {
            finishPermissionsActivityWithOK();
        }
        else {
            updateActivityControls();
        }
    }

    private void checkPermissions() {

        ArrayList<String> ungrantedPermissionsWhichCanBeRequested = CustomPermisionChecker.getUngrantedPermissionsWhichCanBeRequested(this);
        // An empty list means nothing can be asked any more, so the screen finishes with OK even
        // if some permissions are still ungranted.
        if(ungrantedPermissionsWhichCanBeRequested.size()==0){
            finishPermissionsActivityWithOK();
        }
        else {
            // All requestable permissions go into one dialog; the answer comes back through
            // onRequestPermissionsResult with REQUEST_READ_ONE_BY_ONE.
            ActivityCompat.requestPermissions(this, ungrantedPermissionsWhichCanBeRequested.toArray(new String[ungrantedPermissionsWhichCanBeRequested.size()]), REQUEST_READ_ONE_BY_ONE);
        }

    }

    private void finishPermissionsActivityWithOK() {

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_READ_ONE_BY_ONE){
            //ActivityCompat.shouldShowRequestPermissionRationale will return true if we asked for permission, but user denied (clicked deny -but without NEVER Ask Again )
            // will return false if we ask for permission for the first time, or if we asked before, but user checked NEVER ask againa
            firstTimeCheckPermissions = false;
            // An interrupted request can return empty arrays; equal lengths also guarantee that
            // grantResults[i] belongs to permissions[i].
            if(permissions.length>0 && grantResults.length == permissions.length){
                for (int i=0; i<permissions.length; i++){
                    if (grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                        String sPermission = permissions[i];
                        boolean showRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale( this, sPermission);
                        // Saves, for each denied permission only, the rationale flag as "can ask
                        // again"; granted permissions are not written.
                        MySettings.setCanAskForPermission(sPermission, showRequestPermissionRationale);
                    }
                }
            }
            //only SEND_SMS is required to close the activity
            if (CustomPermisionChecker.isSendSmsPermisionGranted(this)) {
                // If SEND_SMS is still denied, the screen stays open even when the other
                // permissions were granted.
                finishPermissionsActivityWithOK();
            }

        }
    }


    /**
     * Rebuilds every section's visibility from the current permission state; called from onResume
     * whenever the screen does not close.
     */
    private void updateActivityControls() {

        //SMS section
        LinearLayout linearLayoutSMS = (LinearLayout)findViewById(R.id.linearLayoutSMS);

        boolean bSendSmsGranted = CustomPermisionChecker.isSendSmsPermisionGranted(this);
        linearLayoutSMS.setVisibility( bSendSmsGranted?View.GONE:View.VISIBLE);

        boolean bSendSmsIsDenied = CustomPermisionChecker.isSendSmsPermisionDeniedWithNoAsk(this);
        if (linearLayoutSMS.getVisibility()==View.VISIBLE){
            TextView textViewSMSWarning =(TextView)findViewById(R.id.textViewSMSWarning);
            // Example: on the first visit, with SMS never asked, firstTimeCheckPermissions is true
            // and the denied flag is false, so the warning is hidden; after one denial,
            // firstTimeCheckPermissions is false and the warning shows.
            boolean bShouldShowWarning = !firstTimeCheckPermissions || bSendSmsIsDenied;
            textViewSMSWarning.setVisibility(bShouldShowWarning ?View.VISIBLE:View.GONE);
        }

        TextView textViewShowAppSettings = (TextView)findViewById(R.id.textViewShowAppSettings);
        // When SMS is denied with no-ask, the settings text and button replace OK, because a new
        // request would show no dialog.
        textViewShowAppSettings.setVisibility(bSendSmsIsDenied?View.VISIBLE:View.GONE);

        Button btnShowAppInfo = (Button)findViewById(R.id.btnShowAppInfo);
        btnShowAppInfo.setVisibility(bSendSmsIsDenied?View.VISIBLE:View.GONE);

        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setVisibility(bSendSmsIsDenied?View.GONE:View.VISIBLE);


        //Location section
        //get reference to the section
        LinearLayout linearLayoutLocation = (LinearLayout)findViewById(R.id.linearLayoutLocation);
        //shown only if SMS permission is not denied for good
        linearLayoutLocation.setVisibility((bSendSmsIsDenied == false &&
                        CustomPermisionChecker.isAccessFineLocationGranted(this) == false &&
                        CustomPermisionChecker.CanAskForLocationPermission(this))
                    ?View.VISIBLE:View.GONE);


        //try to request Phone (ReadPhoneStatePermission)
        LinearLayout linearLayoutPhone = (LinearLayout)findViewById(R.id.linearLayoutPhone);
        // Same rule as the location section: shown only while SMS is not denied for good, phone
        // state is ungranted and can still be asked for.
        linearLayoutPhone.setVisibility((bSendSmsIsDenied == false &&
                CustomPermisionChecker.isReadPhoneStatePermissionGranted(this) == false &&
                CustomPermisionChecker.CanAskForReadPhoneStatePermission(this))
                ?View.VISIBLE:View.GONE);


        //try to request PostNotification
        LinearLayout linearLayoutNptifications = (LinearLayout)findViewById(R.id.linearLayoutNptifications);
        // Notifications follow the same three conditions as the location and phone sections.
        linearLayoutNptifications.setVisibility((bSendSmsIsDenied == false &&
                CustomPermisionChecker.isPostNotificationsGranted(this) == false &&
                CustomPermisionChecker.CanAskForPostNotificationsPermission(this))
                ?View.VISIBLE:View.GONE);


    }


}
