/*
 * Hands the raw bytes of the "_ParkingSms" database file back to the activity that started this
 * one for a result, then finishes at once without showing any UI.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;

public class MigrationActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		// Result 0 means the file could not be read and the intent carries no "database" extra; 1
		// means the bytes were attached.
		int resultCode = 0; 
	      
		File fileDatabase = getDatabasePath("_ParkingSms");
		// The buffer is sized from the file length; a missing file reports length 0, and opening
		// it below then fails, leaving the result at 0.
		byte[] dbData = new byte[(int) fileDatabase.length()];
		
		try (FileInputStream in = new FileInputStream(fileDatabase)) {
			in.read(dbData);
			intent.putExtra("database", dbData);
			resultCode = 1;
		}catch (Exception e) {
		}
		
		setResult(resultCode, intent);
		finish();
		
	}
}
