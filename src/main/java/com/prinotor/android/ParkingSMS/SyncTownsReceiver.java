/*
 * Runs on a broadcast to upload pending parking sessions and then bring local town data up to
 * date. onReceive reads the sync type, and uploadData sends the sessions as XML. When the upload
 * finishes, whether or not it succeeded, or right away when there is nothing to send, syncTowns
 * starts UpdateTownsAsyncTask. That task fetches the online town list, matches it with local towns
 * by UUID and picks newer versions, plus unknown towns of the SIM's country for sync type 2.
 * DownloadTownsAsyncTask then fetches each picked town, inserts or updates it and shows
 * notifications. The receiver's nSyncType is read by both syncTowns and the list comparison.
 */
package com.prinotor.android.ParkingSMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;

import java.util.ArrayList;
import java.util.List;

public class SyncTownsReceiver extends BroadcastReceiver{
	
	/**
	 * Sync type: values of 0 or less skip the town update, and 2 also adds towns not yet stored
	 * locally.
	 */
	public long nSyncType = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("ParkingSMSAlarm","Sync towns broadcast receiver");

		
		Bundle b = intent.getExtras();
    	// An intent without townSyncType keeps the current value, 1 for a new receiver.
    	nSyncType = b.getLong("townSyncType", nSyncType);
    	Log.i("ParkingSMSAlarm",String.format("Sync type: %d",nSyncType));

    	uploadData(context);
	}
	
	
    void syncTowns(Context context){
    	//download towns
        if(nSyncType > 0) {
        	UpdateTownsAsyncTask updateTownsTask = new UpdateTownsAsyncTask();
        	updateTownsTask.context = context;
        	updateTownsTask.execute();        	
        }
    }
	
	
    void uploadData(final Context context){

    	// Any exception while reading sessions or starting the upload ends the method without a
    	// town sync.
    	try {
    		DbAdapter db = new DbAdapter(context);
    		
    		db.open();
    		ParkingSession[] parkingSessions = db.getParkingSessionsToSendToWebServer();
    		db.close();
    		
    		// A null session array means nothing is waiting to upload, so the town sync starts at
    		// once.
    		if (parkingSessions != null) {
    			String sXml = ParkingSession.getXml(parkingSessions);
    			UploadData ud = new UploadData("parking_sessions_v1", sXml);
    			UploadDataAsyncTask uploadDataAsyncTask = new UploadDataAsyncTask();
    			
    			uploadDataAsyncTask.setOnTaskCompletedListener(new UploadDataAsyncTaskCompleted() {
												
					@Override
					public void OnTaskCompleted(Integer result) {
						// Sessions are marked as sent only on UPLOAD_OK, so a failed upload is
						// retried on the next broadcast.
						if(result.intValue() == UploadDataAsyncTask.UPLOAD_OK){
							DbAdapter db = new DbAdapter(ParkingSMSApplication.getContext());
							db.open();
							db.markParkingSessionDataSent();
							db.close();
						}
		    			// The town sync follows the upload whatever its result.
		    			syncTowns(context);
					}
				});

    			uploadDataAsyncTask.execute(ud);
    		}
    		
    		else {
    			syncTowns(context);
    		}
    	} catch(Exception e){
    	}
    }
	
    
    /**
     * The DownloadManager is built in onPreExecute on the main thread. The list is fetched in the
     * background, and its error flag and message are copied into bError and sError for
     * onPostExecute.
     */
    private class UpdateTownsAsyncTask extends AsyncTask<Void, Integer, DownloadTownInfo[]> {
    	Context context;
        DownloadManager dm;
        boolean bError = false;
        String sError = "";

        
        @Override
        protected void onPreExecute(){
			Countries countries = new Countries(this.context);
        	this.dm = new DownloadManager(this.context,countries);
        }
        
        @Override
        protected DownloadTownInfo[] doInBackground(Void... params) {
        	if(this.dm == null) return null;
        	
        	DownloadTownInfo[] s = this.dm.getTownList("");
        	this.bError = this.dm.bErrorOccurred;  
        	this.sError = this.dm.downloadError;
        	
        	return s;
        }
        
        @Override
        protected void onPostExecute(DownloadTownInfo[] result) {
        	
    		Log.i("ParkingSMSScheduler","onPostExecute");

        	// A null manager or result ends here with no download.
        	if(this.dm == null || result==null) return;
        	
    		Log.i("ParkingSMSScheduler","got manager and result");

        	if(!this.bError){
        		Log.i("ParkingSMSScheduler","Have not error");
            	try{
                	//Compare local towns with the online list and mark newer versions for download.
            		DbAdapter db = new DbAdapter(this.context);
            		db.open();
            		Town[] towns = db.getTownsArray(false);
            		db.close();

            		List<DownloadTownInfo> listDownloadTowns = new ArrayList<DownloadTownInfo>();

            		String sSimCardCountryIso = Logger.getSimCardCountryIso(this.context);
            		
            		// Each online town is compared with every local town. A UUID match stops the
            		// inner loop; it counts as found even if the local version is equal or newer,
            		// and only a smaller local version queues a download.
            		for(DownloadTownInfo dti:result){
            			
            	    	boolean bFound = false;
            	    	for(Town t:towns){
            			
            			if(t.getUUID().compareTo(dti.getUUID())==0){
                    		Log.i("ParkingSMSScheduler","Found match:"+t.getName());
                    		Log.i("ParkingSMSScheduler",String.format("My version: %d Online version:%d",t.getVersion(),dti.getVersion()));
            				if(t.getVersion()<dti.getVersion()){
                        		Log.i("ParkingSMSScheduler",String.format("My version is smaller.Adding for downloading town"));
            					dti.Download = true;
            					listDownloadTowns.add(dti);
            				}
            	    		bFound = true;
            				break;
            			}
            			
            	    	}
            	    	// Towns unknown locally are queued only for sync type 2, and only when
            	    	// their ISO2 code matches the SIM card's country, ignoring case.
            	    	if(!bFound && nSyncType == 2){
            	    		Log.i("ParkingSMSScheduler",String.format("Town not found: %s iso_town:%s isosim:%s",dti.getName(),dti.getIso2(),sSimCardCountryIso));
            	    		if(dti.getIso2().compareToIgnoreCase(sSimCardCountryIso)==0){
            	    			Log.i("ParkingSMSScheduler",String.format("Mark town to download: %s iso_town:%s isosim:%s",dti.getName(),dti.getIso2(),sSimCardCountryIso));
            	    			dti.Download = true;
            	    			listDownloadTowns.add(dti);
            	    		}
            	    	}
            		}
            		
            		// The download task starts only when at least one town was queued.
            		if(listDownloadTowns.size()>0){
            			Log.i("ParkingSMSScheduler","Starting downloadin cities");
            			DownloadTownsAsyncTask task = new DownloadTownsAsyncTask();
            			task.context = this.context;
            			task.execute(listDownloadTowns.toArray(new DownloadTownInfo[listDownloadTowns.size()]));
            		}
            	}
            	catch(Exception ex){
            		Log.i("ParkingSMSScheduler","Automatic city update exception\n" + ex.getMessage());
            	}
        	}
        	else{
        		Log.i("ParkingSMSScheduler","Automatic city update error:" + this.sError);
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Downloads the queued towns one at a time and keeps the outcome in Status, one of the four
     * codes below.
     */
    private class DownloadTownsAsyncTask extends AsyncTask<DownloadTownInfo, Integer, Integer> {
        public Context context;

        private String downloadError = "";
        private int Status = 0;
        public static final int DOWNLOAD_OK = 0;
        public static final int DOWNLOAD_ERROR = 1;
        public static final int DOWNLOAD_ERROR_UNKNOWN_HOST = 2;
        public static final int DOWNLOAD_CANCELED = 3;


        @Override
        protected void onPreExecute(){
        }
        
        @Override
        protected Integer doInBackground(DownloadTownInfo... DownloadTownInfos) {
            Status = DOWNLOAD_OK;
            try{
            	
            	List<String> listTownNames = new ArrayList<String>();
            	
            	for (int i =0;i<DownloadTownInfos.length;i++){
            		DownloadTownInfo dti = DownloadTownInfos[i];
            		
            		if(dti.Download){
            		
                    Log.i("ParkingSMSScheduler","Downloading: " + dti.getName() );

            		// The progress value is the index of the town in the input array.
            		this.publishProgress(i);
            		
            		DownloadTownInfo downloadedTown = DownloadTown(dti.getUUID());
            		
                	// DownloadTown sets DOWNLOAD_ERROR on failure, which stops all remaining
                	// downloads.
                	if(Status == DOWNLOAD_ERROR){
                		break;
                	}
                	if(downloadedTown != null){
                		
        		        DbAdapter db = new DbAdapter(this.context);
        		        db.open();

                		// A town not yet stored is inserted and its name collected for one
                		// combined notification after the loop.
                		Town t = db.getTown(downloadedTown.getUUID());
                		if(t == null){
                			//insert
                			db.insert(downloadedTown);
                			listTownNames.add(downloadedTown.getName());
                		}
                		else if(t.getSelfDefined()==0) {
                			//do not update selfdefined towns
                			if(downloadedTown.getVersion()>t.getVersion()){
                				Log.i("ParkingSMSScheduler","Updating town.");
                    			// Copying the local row id makes update overwrite the existing
                    			// town rather than add one.
                    			downloadedTown.setId(t.Id);
                    			db.update(downloadedTown);
                    			
                    			// An updated town that has been used gets its own notification.
                    			if(t.getUseCounter()>0){
                    				Logger.NotifyTownUpdated(this.context, downloadedTown);
                    			}
                			}
                		}
                		
        		        db.close();                		
                	}
            		}
                	
            		// Cancellation is checked after each town, so the one in progress finishes
            		// first.
            		if(this.isCancelled()){
            			this.Status = DOWNLOAD_CANCELED;
            			break;
            		}
            	}
            	
            	if(listTownNames.size()>0){
            		Logger.NotifyTownUpdated(this.context,listTownNames);
            	}
            	
            }
            catch(Exception e){
            	// An exception stores its message in downloadError, and Status keeps its current
            	// value.
            	this.downloadError = e.getMessage();
            }

            // A non-OK Status is published as a final progress value.
            if(this.Status != DOWNLOAD_OK)
            	//stop status
            	this.publishProgress(this.Status);   
            
            return this.Status;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
        
        
        @Override
        protected void onPostExecute(Integer result) {
       		Log.i("DownloadTownAsyncTask","post Execute");
        }

        @Override
        protected void onCancelled() {
        }
        
        /**
         * A fresh DownloadManager is made per town. When it reports an error, Status and
         * downloadError are set and null is returned, so the caller's Status check right after the
         * call ends the loop.
         */
        private DownloadTownInfo DownloadTown(String UUID)
        {
        	DownloadManager dm = new DownloadManager(this.context,null);
            DownloadTownInfo dti = dm.DownloadTown(UUID);
            if(dm.bErrorOccurred){
            	this.Status = DOWNLOAD_ERROR;
            	this.downloadError = dm.downloadError;
            	
            	return null; 
            }
        	else
        		return dti;
        }
    }
	
}
