/*
 * Lets the user pick towns from the local database, give an email address and upload each picked
 * town as XML to a web service. onCreate loads the towns and the current parking settings, builds
 * the list with a footer and fills the adapter's email item from the settings. The upload button
 * writes the email back through updateEmail, gathers the checked towns and starts
 * UploadTownsAsyncTask. The task shows a shared progress dialog, posts the towns one by one and
 * ends with a success or failure alert. Cancelling that dialog or destroying the activity cancels
 * the task.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.CurrentParkingSettings;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.UploadTownListAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadCitiesActivity extends Activity implements 
	DialogInterface.OnCancelListener, AdapterView.OnItemClickListener, View.OnClickListener 
{
	ListView listPlaces;
	UploadTownListAdapter adapter;
	Thread download_thread;
	UploadTownsAsyncTask uploadTownsTask;
	ProgressDialog progressDialog;

	int nChecked = 0;
	int nDownloaded = 0;
	String downloadError = "";
	boolean bCanceled = false;
	/**
	 * Starts empty and is replaced in onCreate; its indexes must match the adapter's, because
	 * onClick asks the adapter by the same index.
	 */
	Town[] towns = new Town[0];
	CurrentParkingSettings settings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MySettings.setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_cities);

		DbAdapter db = new DbAdapter(this);
		db.open();
		listPlaces = (ListView)findViewById(R.id.listPlaces);
		// The database is opened only long enough to read the towns and settings, and is closed
		// before any view work.
		towns = db.getTownsArray(true);
		settings = db.getCurrentParkingSettings();
		db.close();
		
		adapter = new UploadTownListAdapter(towns);
	    
		View listFooterView = getLayoutInflater().inflate(R.layout.item_footer_selfdefined, null);
		listPlaces.addFooterView(listFooterView);
		
		listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(this);
        
        // The email shown in the list starts from the stored settings; updateEmail copies any edit
        // back.
        adapter.email_item.value = settings.userEmail;
        
        Button btn;
		btn = (Button)findViewById(R.id.buttonUpload);
		btn.setOnClickListener(this);
	}

    /**
     * Saves the email from the list into the settings row, so it persists both when uploading and
     * when the activity is destroyed.
     */
    protected void updateEmail(){
        settings.userEmail = adapter.email_item.value;
        DbAdapter db = new DbAdapter(this);
		db.open();
		db.update(settings);
		db.close();
    }
	
	@Override
	protected void onDestroy() {
        updateEmail();
		// The dialog is dismissed and its reference dropped before the task is cancelled, so
		// onCancelled finds it null and skips dismissing it.
		if (progress != null) progress.dismiss();
		progress = null;
        if(uploadTownsTask != null)
			uploadTownsTask.cancel(true);
		super.onDestroy();
	}
        
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		 long id) 
    {
    	// Only position 1 is handled. It is passed to the adapter's email item, whose value
    	// updateEmail later reads.
    	if(position == 1){
    		adapter.email_item.onClick(adapter, parent, view, position, id);
    	}
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.buttonUpload) {
	        // The email is saved first, because doInBackground reads settings.userEmail rather
	        // than the adapter.
	        updateEmail();
			
			ArrayList<Town> sel = new ArrayList<Town>();
			
			nChecked = 0;
			for (int i=0; i<towns.length; i++) {
				if(adapter.isTownChecked(i))
					sel.add(towns[i]);
			}
			
			// With nothing checked, no task is started, so doInBackground never gets an empty
			// array from here.
			if(sel.size() == 0){
				Toast.makeText(this, R.string.there_is_no_selected_places_for_upload,
						Toast.LENGTH_LONG).show();
				return;
			}

			uploadTownsTask = new UploadTownsAsyncTask(); 
			uploadTownsTask.execute(sel.toArray(new Town[sel.size()]));
		}
	}

	private ProgressDialog progress;

    @Override
	public void onCancel(DialogInterface arg0) {
		Log.i(getClass().getName(), "OnCancel dialog interface");
		
		// Cancelling the progress dialog cancels the upload task. Any other dialog falls through
		// to the thread branch.
		if(arg0 == progress){
			if (uploadTownsTask != null) {
				uploadTownsTask.cancel(true);
			}
			return;
		}

		if (download_thread != null) {
			// The field is cleared before the interrupt, so a second cancel finds it null and does
			// nothing.
			Thread t = download_thread;
			download_thread = null;
			bCanceled = true;
			t.interrupt();
		}
	}
	
	private class UploadTownsAsyncTask extends AsyncTask<Town, Void, Integer> {
		public static final int UPLOAD_OK = 0;
		public static final int UPLOAD_ERROR = 1;
		public static final int UPLOAD_ERROR_UNKNOWN_HOST = 2;
		
		/**
		 * Shadows the activity's field of the same name; onPostExecute shows this one in the
		 * failure alert.
		 */
		private String downloadError = "";

		@Override
		protected void onPreExecute() {
	        // The dialog is created once and reused by later uploads, which only reset its
	        // message.
	        if(progress == null)
	        	progress = new ProgressDialog(UploadCitiesActivity.this);
        	progress.setMessage(
        			getString(R.string.uploading_town)+"\n"+
        			getString(R.string.please_wait_));
        	progress.show();
		}

		@Override
		protected Integer doInBackground(Town ... towns) {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = null;
			String version = "1";
		    
			if(towns.length == 0)
				return UPLOAD_ERROR;

			downloadError = "";

			
			// Username and password stay empty, so only the email and a fixed version of "1"
			// identify the upload.
			String email = settings.userEmail;
			String username = "";
			String password = "";
			
			try {
				version = URLEncoder.encode(version, "utf-8");
				username = URLEncoder.encode(username, "utf-8");
				password = URLEncoder.encode(password, "utf-8");
				email = URLEncoder.encode(email, "utf-8");
			} catch (UnsupportedEncodingException ex1) {
				downloadError = ex1.getLocalizedMessage();
				return UPLOAD_ERROR;
			}
			
			// The query string is built once and reused for every town. MySettings.webServiceUrl
			// turns it into the address of each POST.
			String str = "https://towns.example/desktopmodules/parkingsms/ws_upload_town.aspx"
				+ "?dbversion=" + version 
				+ "&email=" + email
				+ "&username=" + username
				+ "&password=" + password;

			// Each town is posted in turn; the first error stops the upload and is shown.
			for (Town town : towns) {
			String xml = town.getXml();
			post = new HttpPost(MySettings.webServiceUrl(str));

			try {
				// Each town is sent as a single form field named "xml" holding town.getXml().
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("xml", xml));
				post.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				// A response with no entity counts as success and moves on to the next town.
				if (entity != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					entity.writeTo(out);
					String resp = out.toString();
					Log.i(getClass().getName(), "Response:" + resp);
					if (resp.length() < 2) {
						downloadError = resp;
						return UPLOAD_ERROR;
					}
					
					// The reply must start with "OK" in any case: "ok, saved" passes, while
					// "Error" or "KO" stops the loop.
					if (resp.substring(0, 2).compareToIgnoreCase("OK") != 0) {
						downloadError = resp;
						return UPLOAD_ERROR;
					}
				}
			} catch (ClientProtocolException ex) {
				downloadError = ex.getLocalizedMessage();
				return UPLOAD_ERROR;
			} catch (IOException ex) {
				downloadError = ex.getLocalizedMessage();
				return UPLOAD_ERROR_UNKNOWN_HOST;
			} catch (Exception ex){
				downloadError = ex.getLocalizedMessage();
				return UPLOAD_ERROR_UNKNOWN_HOST;
			}
			}
			
			return UPLOAD_OK;
		}

		/**
		 * After a cancel, onPostExecute does not run, so only the dialog is closed and no alert is
		 * shown.
		 */
		@Override
		protected void onCancelled() {
			if (progress != null && progress.isShowing())
				progress.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progress != null && progress.isShowing())
				progress.dismiss();

			// result is unboxed for the comparison; UPLOAD_OK (0) leads to the success alert.
			if(result == UPLOAD_OK){
		        AlertDialog.Builder builder = new AlertDialog.Builder(UploadCitiesActivity.this);
		        builder.setMessage(R.string.upload_completed_successfully)
		               .setCancelable(false)
		               .setPositiveButton(getText(R.string.OK),
		            		   new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			else{
		        AlertDialog.Builder builder = new AlertDialog.Builder(UploadCitiesActivity.this);
		        builder.setMessage(getString(R.string.upload_failed_)+"\n" + downloadError)
		               .setCancelable(false)
		               .setPositiveButton(getText(R.string.OK),
		            		   new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		}
	}
}
