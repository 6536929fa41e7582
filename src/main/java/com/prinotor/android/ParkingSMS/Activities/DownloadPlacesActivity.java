/*
 * Lets the user fetch a list of towns from a server, narrow it by country (spinner) and name
 * prefix (search box), mark towns and store their downloaded data in the local database. onCreate
 * starts a list task under a progress dialog. When the task finishes, filterCountries copies the
 * matching part of towns into filtered_towns, which the adapter shows. The download buttons flag
 * entries in filtered_towns and pass that array to a second task, which downloads each flagged
 * town, inserts or updates it in the database, and may hand the first stored town's id back to the
 * caller. Both tasks share the single progress dialog field, which onCancel and onDestroy use to
 * stop whichever task is running.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.Country;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.DownloadManager;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.UI.CountriesAdapter;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;
import com.prinotor.android.ParkingSMS.UI.DownloadTownListAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;

public class DownloadPlacesActivity extends Activity implements DialogInterface.OnCancelListener, OnItemClickListener, OnClickListener, OnItemSelectedListener {

		

	 DownloadManager manager;
	 DownloadTownListAdapter adapter;
	 Countries countries;
	 /**
	  * towns holds the whole list from the last list task, and filtered_towns the subset that the
	  * adapter shows and that the buttons and menu items act on; both start empty, so loops over
	  * them before the first load run zero times.
	  */
	 public DownloadTownInfo[] towns = new DownloadTownInfo[0];
	 public DownloadTownInfo[] filtered_towns = new DownloadTownInfo[0];	 
	 int nChecked=0, nDownloaded = 0;
	 String downloadError = "";
	 boolean bCanceled = false;
	 /**
	  * Town name passed by the caller; when non-empty it narrows the list request and makes the
	  * list task pick out matching towns. It is cleared on refresh and when no match is found.
	  */
	 String selTown = "";
	 /**
	  * When set, a finished download returns the id of the first stored town as the activity
	  * result and closes the screen.
	  */
	 boolean bRequestedFromSend = false;
	 /**
	  * Stays 0 until a stored town yields a nonzero id; onPostExecute treats 0 as nothing to
	  * return.
	  */
	 long nFirstDownloaded = 0;
	 String SimCardCountryIso = "";
	 /**
	  * Makes the spinner's initial selection from the SIM country happen only on the first list
	  * load, not on later refreshes.
	  */
	 boolean bInitCountrySelected = false;
	 EditText editSearch = null;
	 boolean bFirstTimeInit = false;
	 
	 // tasks
	 DownloadTownListAsyncTask downloadTownListTask;
	 DownloadTownsAsyncTask downloadTownsTask ;
	 
	 // widgets 
	 ListView listPlaces;
	 ProgressDialog progressDialog;
	 Button btnDownload;
	 Spinner spinnerCountries;
	 CountriesAdapter spiner_adapter;
	 View footer_view;
	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView inflate any views.
		MySettings.setTheme(this,false);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_places);
					
		if (getIntent().hasExtra("first_time_init")){
			bFirstTimeInit = getIntent().getBooleanExtra("first_time_init",false);			
		}
		
		if (!bFirstTimeInit){
			View view = findViewById(R.id.textInitCaption);
			if (view != null) view.setVisibility(View.GONE);
		}else{
			TextView caption_text = (TextView) findViewById(R.id.title_text);
			if (caption_text != null){
				caption_text.setText(R.string.Parking_SMS_Scheduler);
			}
			ImageView title_logo = (ImageView) findViewById(R.id.title_logo);
			if (title_logo != null){
				title_logo.setImageResource(R.drawable.title_logo);
			}
		}
				
		// filterCountries treats spinner position 0 as "no country filter", and the spinner and
		// adapters share this Countries instance.
		countries = new Countries(this);
		countries.removeDefaultCountryItem();
		countries.insertAllCountriesItem();
		
		manager = new DownloadManager(this, countries);
		
		
		
		// find widgets
		listPlaces = (ListView)findViewById(R.id.listPlaces);
		// add footer
		footer_view = this.getLayoutInflater().inflate(R.layout.item_footer_no_cities, null);
		// On older Android versions addFooterView must come before setAdapter so the list wraps
		// its adapter with footer support; the footer is removed again straight away and re-added
		// only when the filter leaves nothing to show.
		listPlaces.addFooterView(footer_view);
		
		// Hidden until the list task's onPostExecute makes it visible.
		listPlaces.setVisibility(View.INVISIBLE);
				
		adapter = new DownloadTownListAdapter(towns, countries);
		listPlaces.setAdapter(adapter);
		listPlaces.setOnItemClickListener(this);
		
		// remove footer
		listPlaces.removeFooterView(footer_view);
				
		spinnerCountries = (Spinner)findViewById(R.id.spinnerCountries);
		if (spinnerCountries != null) {
			spiner_adapter = new CountriesAdapter(countries);
			spinnerCountries.setAdapter(spiner_adapter);
			spinnerCountries.setOnItemSelectedListener(this);
		}
		
		// sim iso
		SimCardCountryIso = Logger.getSimCardCountryIso(this);
	    Log.i("ParkingSMSScheduler","SimCountryIso: " +SimCardCountryIso);
		
		
		btnDownload = (Button) findViewById(R.id.buttonDownload);
		btnDownload.setOnClickListener(this);
		
		((Button) findViewById(R.id.buttonDownloadAll)).setOnClickListener(this);
				
		editSearch = (EditText) findViewById(R.id.editSearch); 
		// Every edit re-runs the filter, so the list follows the search prefix as the user types.
		editSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
				filterCountries();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
	
		editSearch.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// On Done the keyboard is hidden and focus moves to the list; returning false
				// leaves default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE){
		            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            mgr.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		            listPlaces.requestFocus();
					}
				return false;
			}});
		
		// search in city title
		
		ImageView title_search = ((ImageView)findViewById(R.id.title_search));
		
		// Without the pro flag the search icon is hidden, so the search box can't be opened from
		// the title.
		if (!MainHomeActivity.isProVersion){
			title_search.setVisibility(View.INVISIBLE);		
		}else{
			title_search.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Closing the search box also clears its text, which fires afterTextChanged
					// and restores the unfiltered list.
					if (editSearch.getVisibility() == View.VISIBLE){
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            mgr.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
			            listPlaces.requestFocus();

			            editSearch.setVisibility(View.GONE);
			            editSearch.setText("");
					}else{
						editSearch.setVisibility(View.VISIBLE);
						editSearch.requestFocus();
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);						
					}				
				}	
			});		
		}
														
		selTown = getIntent().getStringExtra("town");
		// Normalised to "" so later length checks need no null test.
		if (selTown == null) selTown = "";
		
		bRequestedFromSend = getIntent().getBooleanExtra("from_send", false);
		
		downloadTownListTask = new DownloadTownListAsyncTask(); 
		// Only this startup task is flagged, so cancelling its dialog closes the whole screen.
		downloadTownListTask.AutomaticFromStart  = true;
		downloadTownListTask.execute();			
	}
	
	@Override
	protected void onDestroy() {
		// progress is dismissed and cleared before the tasks are cancelled, so their callbacks see
		// null and do not touch the dialog of a destroyed activity.
		if (progress != null) progress.dismiss();
		progress = null;
		
		// cancel(true) interrupts the worker thread, and a cancelled task's onPostExecute does not
		// run.
		if (downloadTownListTask != null) downloadTownListTask.cancel(true);
		if (downloadTownsTask != null) downloadTownsTask.cancel(true); 
		
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		// "Download all" flags every visible town, while "Download" flags only checked ones. Both
		// pass the whole filtered array, and the task skips entries whose Download flag is false.
		// An empty selection shows a toast and starts no task.
		if (v.getId() == R.id.buttonDownloadAll){
			nChecked = 0;
			int i=0;
			while (i<filtered_towns.length){
				filtered_towns[i].Download = true;
				nChecked++;
				i++;				
			}; 
			if (nChecked == 0){
				Toast.makeText(this, R.string.there_is_no_selected_places_for_download, Toast.LENGTH_LONG).show();
				return;
			}
			downloadTownsTask = new DownloadTownsAsyncTask();
			downloadTownsTask.execute(filtered_towns);
			
		}else if (v.getId() == R.id.buttonDownload){
			
			nChecked = 0;
			int i=0;
			while (i<filtered_towns.length){
				DownloadTownInfo town = filtered_towns[i]; 
				// Reset first so a flag left over from an earlier "Download all" does not carry
				// into this run.
				town.Download = false;
				if (town.Checked){ 
					nChecked++;
					town.Download = true;
				};
				i++;				
			}; 
			if (nChecked == 0){
				Toast.makeText(this, R.string.there_is_no_selected_places_for_download, Toast.LENGTH_LONG).show();
				return;
			}
			
			downloadTownsTask = new DownloadTownsAsyncTask();
			downloadTownsTask.execute(filtered_towns);
			
		}
	}		
			
	// download town async task
	private class DownloadTownsAsyncTask extends  AsyncTask<DownloadTownInfo,Integer,Integer>{

		/**
		 * Status ends as the task result; any non-OK value is published once at the end of
		 * doInBackground.
		 */
		public static final int DOWNLOAD_OK = 0, DOWNLOAD_ERROR = 1, DOWNLOAD_ERROR_UNKNOWN_HOST = 2, DOWNLOAD_CANCELED=3;
		/**
		 * This task's own error text, separate from the activity field of the same name.
		 */
		private String downloadError = "";
		private int 				
					Status = DOWNLOAD_OK;
		
		@Override
		protected void onPreExecute() {
			// Only one dialog is shown at a time; registering the activity as cancel listener
			// routes the back button to onCancel.
			if (progress != null && progress.isShowing()){
				progress.dismiss();
			}
			progress = new ProgressDialog(DownloadPlacesActivity.this);
			progress.setMessage(getString(R.string.Downloading_cities) + "\n"  +getString(R.string.please_wait_));
			progress.show();
			progress.setOnCancelListener(DownloadPlacesActivity.this);
	
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// While Status is OK a published value is an index into filtered_towns; for example,
			// downloading the third entry publishes 2, and the message shows filtered_towns[2]'s
			// name. After Status changes, any update closes the dialog.
			if (Status == DOWNLOAD_OK){
				if (values != null && values.length > 0){
					if (values[0] < filtered_towns.length && values[0]>= 0 ){
						progress.setMessage(getString(R.string.Downloading_cities) + "\n"
								+ filtered_towns[values[0]].getName()+"...");
					}
				}
			}else{
				if (progress != null && progress.isShowing()){
					progress.dismiss();
				}				
				
			}
		}
		
		@Override
		protected void onCancelled() {
			if (progress != null && progress.isShowing()){
				progress.dismiss();
			}						
			// Entries already compared with their downloads before the cancel are redrawn.
			adapter.notifyDataSetChanged();
		}
		
		
		@Override
		protected void onPostExecute(Integer nResult) {
			Log.i("DownloadTownAsyncTask","post Execute");
			if (progress != null && progress.isShowing()){
				progress.dismiss();
			}						
			
			adapter.notifyDataSetChanged();
			
			 if (downloadError.length()>0){
				 Toast.makeText(DownloadPlacesActivity.this,downloadError, Toast.LENGTH_LONG).show();
			 }			
			 
			 // When opened from the send flow and a town was stored, its id goes back under
			 // "town_id". If the activity is embedded in a parent, the result is set on the parent
			 // instead.
			 if (bRequestedFromSend && nFirstDownloaded != 0){
					Intent myIntent = new Intent();
					myIntent.putExtra("town_id", nFirstDownloaded);
					if (getParent() == null) {
				    	setResult(Activity.RESULT_OK, myIntent);
				    } else {
				    	getParent().setResult(Activity.RESULT_OK, myIntent);
				    }					
					finish();
					return;
				}
			 
			 // During first-time setup the screen closes once the run ends, even if an error toast
			 // was shown.
			 if (bFirstTimeInit){
				 finish();
				 return;
			 }
			
		}
		
		/**
		 * Copies the manager's error state into this task; the loop checks Status after each call
		 * and stops on the first failed town.
		 */
		private DownloadTownInfo DownloadTown(String UUID){
			DownloadTownInfo town = manager.DownloadTown(UUID);
			if (manager.bErrorOccurred){
				Status = DOWNLOAD_ERROR;
				downloadError = manager.downloadError;
			}
			return town;
		};
		
		@Override
		protected Integer doInBackground(DownloadTownInfo... params) {
			// For each flagged entry the index is published, the town is downloaded and then
			// stored. An existing row is updated only if it is not self-defined and the site's
			// version is higher: stored 3 and site 4 updates it, while stored 3 and site 3 leaves
			// it alone. An unknown UUID is inserted. A database adapter is opened and closed per
			// town.
			Status = DOWNLOAD_OK;
			DownloadTownInfo town,
						downloaded_from_site ; 
			try{
				for (int i=0; i<params.length; i++){ 
					town = params[i]; 
					if (town.Download){
						publishProgress(i);
						downloaded_from_site = DownloadTown(town.getUUID());
						if (Status == DOWNLOAD_ERROR){
							break;
						}
						if (downloaded_from_site != null){
							DbAdapter dbAdapter = new DbAdapter(DownloadPlacesActivity.this);
							dbAdapter.open();
							Town storedTown = dbAdapter.getTown(downloaded_from_site.getUUID());
							if (storedTown != null) { // update town
								if (storedTown.getSelfDefined() == 0 && downloaded_from_site.getVersion() > storedTown.getVersion()){  
									// updating town
									downloaded_from_site.setId(storedTown.Id); 
									dbAdapter.update(downloaded_from_site);
								}; // do nothing - self defined
							}else{ // insert new to db
								dbAdapter.insert(downloaded_from_site);								
							}
							dbAdapter.close();
							
							// Only the first town that yields a nonzero id sets this, and
							// onPostExecute returns it to the caller.
							if (nFirstDownloaded == 0) nFirstDownloaded = downloaded_from_site.getId(); 
								
							town.CompareWith(downloaded_from_site);
							nDownloaded++;				
						}
					}
					// Cancellation is checked after each entry, so a cancel takes effect before
					// the next town starts.
					if (isCancelled()) {
						Status = DOWNLOAD_CANCELED; 
						break;
					}
				}
			}catch (Exception e){
				// An exception sets this task's downloadError but leaves Status at OK; onPostExecute
				// shows it, or the exception itself when it has no message.
				downloadError = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			// A non-OK Status published here reaches onProgressUpdate, which closes the dialog.
			if (Status != DOWNLOAD_OK) publishProgress(Status);
			return Status;
		}
	}
	
	private ProgressDialog progress;	

	@Override
	public void onCancel(DialogInterface dialog) {
		
		Log.i( this.getClass().getName(),"OnCancel dialog interface");
		// Only the shared progress dialog is handled, whichever task created it.
		if (dialog == progress){
				// cancel download city task
				if (downloadTownListTask != null){
					downloadTownListTask.cancel(true);
					// Only the task started from onCreate has AutomaticFromStart set. A refresh
					// started from the menu, or a town download after the list loaded, leaves the
					// activity open when it is cancelled.
					if (downloadTownListTask.AutomaticFromStart && downloadTownListTask.getStatus() != AsyncTask.Status.FINISHED){
						finish();
					}
				}
				// cancel download town task
				if (downloadTownsTask != null){
					// Calling cancel on a task that has already ended has no effect.
					downloadTownsTask.cancel(true);
				}
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_download_places, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_select_all){
			selectAll();
			return true;
		}else if(item.getItemId() == R.id.item_deselect_all){
			deselectAll();
			return true;
		}else  if(item.getItemId() == R.id.item_refresh_list){
			
			// With selTown cleared the full list is requested and no town is picked automatically;
			// the old list task is cancelled before the new, unflagged one starts.
			selTown = ""; // for refresh list.
					
			if (downloadTownListTask != null){
				downloadTownListTask.cancel(true);
			}
			downloadTownListTask = new DownloadTownListAsyncTask();
			downloadTownListTask.execute();	
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * Only visible entries change; towns hidden by the filter keep their check state.
	 */
	private void selectAll(){		
		for(int i=0; i<filtered_towns.length; i++){
			filtered_towns[i].Checked = true;
		}
		adapter.notifyDataSetChanged();
	}

	private void deselectAll(){		
		for(int i=0; i<filtered_towns.length; i++){
			filtered_towns[i].Checked = false;
		}
		adapter.notifyDataSetChanged();
	}
	
	
	private class DownloadTownListAsyncTask extends  AsyncTask<Void,Integer,DownloadTownInfo[]>{
		/**
		 * Only DOWNLOAD_ERROR is ever published by this task.
		 */
		public static final int DOWNLOAD_OK = 0, DOWNLOAD_ERROR = 1, DOWNLOAD_ERROR_UNKNOWN_HOST = 2; 
		
		private String downloadError = "";
		boolean AutomaticFromStart = false;
	
		@Override
		protected void onPreExecute() {
			if (progress != null && progress.isShowing()){
				progress.dismiss();
			}
			
			progress = new ProgressDialog(DownloadPlacesActivity.this);
			progress.setMessage(getString(R.string.Downloading_cities_list) + "\n"  +getString(R.string.please_wait_));
			progress.show(); ;
			progress.setOnCancelListener(DownloadPlacesActivity.this);
	
		}
		protected void onProgressUpdate(Integer... values) {
			// The dialog is closed and the manager's message shown; onPostExecute still runs
			// afterwards with whatever result the manager returned.
			if (values[0] == DOWNLOAD_ERROR) {
				if (progress != null && progress.isShowing()){
					progress.dismiss();
				}				
				Toast.makeText(DownloadPlacesActivity.this, downloadError, Toast.LENGTH_LONG).show();			
			}
		}
		@Override
		protected void onCancelled() {

		}
		@Override
		protected void onPostExecute(DownloadTownInfo[] result) {
			if (progress != null && progress.isShowing()){
				progress.dismiss();
			}
			listPlaces.setVisibility(View.VISIBLE);
			// Countries are saved after each load, and the spinner is redrawn with the list that
			// now lacks the default item.
			countries.saveToDb();
			
			countries.removeDefaultCountryItem();
			spiner_adapter.notifyDataSetChanged();
			
			// A requested town is matched by its full name, ignoring case: "oslo" matches "Oslo".
			// Matches are checked and become the only list entries. Exactly one match clicks
			// Download at once, which starts a town download.
			if (selTown.length() > 0){
				ArrayList<DownloadTownInfo> found_town = new ArrayList<DownloadTownInfo>();
				
				for (int i=0; i<result.length; i++){
					if (result[i].getName().compareToIgnoreCase(selTown) == 0){
						 result[i].Checked = true;
						 found_town.add(result[i]);
					}
				}			
				
				if (found_town.size() > 0){
					towns = new DownloadTownInfo[found_town.size()];
					found_town.toArray(towns);
					filtered_towns = towns;
					adapter.setTowns(filtered_towns); 
					if (listPlaces.getFooterViewsCount() > 0){
						listPlaces.removeFooterView(footer_view);						
					}	
					if (found_town.size() == 1) btnDownload.performClick();
					return;
				}else{
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(DownloadPlacesActivity.this);
					String text = getString(R.string.cant_t_find_requested_city);
					text = text.replace("city_name",selTown);
					// "No" closes the screen. "Yes" falls through and shows the full list, and
					// with selTown now empty the SIM country preselect below can apply.
					selTown = "";// for refresh list.
					alert_builder.setMessage(text)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = alert_builder.create();
					alert.show();					
				}
				
			}
			
			towns = result;
						
			// initialise
			if (!bInitCountrySelected){		
				bInitCountrySelected = true;
				int index = 0;
				// An ISO2 code not found in the list gives a negative index, which is clamped to
				// 0, the all-countries position.
				if (selTown.length()==0 && SimCardCountryIso.length()==2 ){
					index = Math.max(0, countries.getIndexOfIso2(SimCardCountryIso));
				}
				spinnerCountries.setSelection(index); 
			}
			
			// Called directly so the list updates even when the spinner selection does not change
			// and fires no event.
			filterCountries();
					
			}
			
		@Override
		protected DownloadTownInfo[] doInBackground(Void... params) {
			
			// Runs on the worker thread; selTown narrows the server request when set.
			DownloadTownInfo[] result = manager.getTownList(selTown);
			if (manager.bErrorOccurred){
				downloadError = manager.downloadError;
				publishProgress(DOWNLOAD_ERROR);
			}
					
			return result;
		}

	}

	/**
	 * Rebuilds filtered_towns from towns. Spinner position 0 keeps every country; otherwise the
	 * town's ISO2 must match the selected country's, ignoring case. A non-empty search text must
	 * be a case-insensitive prefix of the name, so "sa" keeps "Santa".
	 */
	private void filterCountries(){
	int spinner_selected_item = this.spinnerCountries.getSelectedItemPosition();
	Log.i("ParkingSMSScheduler", String.format("Spinner item selected %d", spinner_selected_item));
	
	// The footer is removed first and re-added only for an empty result, so at most one footer is
	// attached.
	if (listPlaces.getFooterViewsCount()>0){
		listPlaces.removeFooterView(footer_view);
	}
	
	String filter_name = editSearch.getText().toString();
	
	  Country country = new Country();
	  int nCountryID =  spinner_selected_item; 
	  // Positions outside 1..size are turned into 0 and treated as no country filter.
	  if (nCountryID>0 && nCountryID<= countries.size()) ; else nCountryID = 0;
	  if (nCountryID>=0 && nCountryID <countries.size()){
		  country = countries.get(nCountryID);
	  }
		
	  ArrayList<DownloadTownInfo> arrayFiltered	= new ArrayList<DownloadTownInfo>();
	  for (int i=0; i<towns.length; i++){
		if ((nCountryID==0  || towns[i].getIso2().compareToIgnoreCase(country.getIso2())==0)
				&& (filter_name.length()==0 || towns[i].getName().toLowerCase().startsWith(filter_name.toLowerCase()))){
			arrayFiltered.add(towns[i]);			
		}
	}
	
	filtered_towns = null;
	filtered_towns  = arrayFiltered.toArray(new DownloadTownInfo[0]);
	Log.i("ParkingSMSScheduler", String.format("Total: %d filtered: %d",towns.length, filtered_towns.length));
	if (filtered_towns.length == 0){
		Log.i("ParkingSMSScheduler", String.format("Adding footer view no cities"));
		listPlaces.addFooterView(footer_view);
	}
	// The adapter is told whether a single country is selected.
	adapter.setFiltered((nCountryID == 0 ? false:true));
	adapter.setTowns(filtered_towns); 
	}
		
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		filterCountries();		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// With no selection the full, unfiltered list is shown.
		adapter.setTowns(towns);		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long arg3) {
	}
}
