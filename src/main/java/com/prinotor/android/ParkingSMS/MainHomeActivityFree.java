/*
 * Home screen variant for this build. It takes its ad handler from the running application object,
 * loads no ads into the holder layout and shows no consent dialog.
 */
package com.prinotor.android.ParkingSMS;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Activities.MainHomeActivity;

public class MainHomeActivityFree extends MainHomeActivity{
	@Override
	protected CustomAdHandler getActivityAddHandler(){
		// Either application class supplies the handler through its getAdHandler; any other
		// Application type, or none, yields null, which callers must handle.
		Application app = this.getApplication();
		if (app != null){
			if (app instanceof ParkingSMSApplicationFree)
				return ((ParkingSMSApplicationFree)app).getAdHandler();
			else if (app instanceof ParkingSMSApplication)
				return ((ParkingSMSApplication)app).getAdHandler();
		}
		return null;
	}

	@Override
	protected void OnLoadAdd(LinearLayout linearLayoutAddHolder){
		// no ads are loaded in this build
	}
		
	@Override
	public void onResume() {
		super.onResume();
    }

    public void showMyConsentDialog() {
    	// no consent dialog is shown in this build
    }
    private AlertDialog mEuDialog;

	public void euMoreInfoDialog(){
		// Shows a fixed placeholder text in a toast instead of opening a dialog.
		Toast.makeText(this, "More inof here", Toast.LENGTH_LONG).show();
	}


}
