/*
 * Posts one upload item's type and data as a URL-encoded form to a web service on a background
 * thread, then reports a status code on the UI thread. doInBackground builds the request, reads
 * the whole response body, and treats a body that starts with "OK" in any case as success.
 * Otherwise it keeps the body or the exception message in downloadError. onPostExecute hands the
 * code to the listener given through setOnTaskCompletedListener, so the listener has to be set
 * before the task finishes or the result is dropped.
 */
package com.prinotor.android.ParkingSMS;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadDataAsyncTask extends AsyncTask<UploadData, Void, Integer>
{
	/**
	 * Result codes returned by doInBackground and passed unchanged to the listener.
	 */
	public static final int UPLOAD_OK = 0;
	public static final int UPLOAD_ERROR = 1;
	public static final int UPLOAD_ERROR_UNKNOWN_HOST = 2;
    
	/**
	 * Holds the server's non-OK body or the exception message of the latest run, and is reset to
	 * empty at the start of each run.
	 */
	private String downloadError = "";

	UploadDataAsyncTaskCompleted listener = null;

	public UploadDataAsyncTask()
	{
	}
	
	public void setOnTaskCompletedListener(UploadDataAsyncTaskCompleted l)
	{
		listener = l;
	}
	
	@Override
	protected void onPreExecute()
	{
        
	}
	
	@Override
	protected Integer doInBackground(UploadData... items)
	{
        HttpClient httpclient = new DefaultHttpClient();
        
        if (items.length == 0)
        	return UPLOAD_ERROR;
        
        // Only the first item is uploaded, and any further items are ignored.
        UploadData ud = items[0];
        
        downloadError = "";
        
        HttpPost httpPost = new HttpPost(MySettings.webServiceUrl("https://sms-backend.example/desktopmodules/parkingsms/ws_upload_data.aspx"));
        
        int retVal = UPLOAD_OK;
        
		try 
        {
            // Add your data
            List nameValuePairs = new ArrayList(2);
            
            // The form carries two fields, "type" and "data", taken from the item.
            nameValuePairs.add(new BasicNameValuePair("type", ud.getType()));
            nameValuePairs.add(new BasicNameValuePair("data", ud.getData()));
            
            // Execute HTTP Post Request
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            // A response without an entity leaves retVal at UPLOAD_OK.
            if (resEntity != null) 
            {
        	    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        	    resEntity.writeTo(ostream);
        	    String responseString = ostream.toString();

                Log.i(getClass().getName(), "Response:" + responseString);
                
                // Success needs the first two characters to equal "OK" ignoring case, so "ok" or
                // "OK saved" pass, while "O" or an empty body fail and the body is kept as the
                // error.
                if (responseString.length() < 2 ||
                	responseString.substring(0,2).compareToIgnoreCase("OK") != 0)
                {
                	downloadError = responseString;
                	retVal = UPLOAD_ERROR;
                }
                
            }        				            
        } 
        catch (ClientProtocolException e) 
        {
        	// ClientProtocolException is a subclass of IOException, so it has to be caught first
        	// to map to UPLOAD_ERROR rather than UPLOAD_ERROR_UNKNOWN_HOST.
        	downloadError = e.getLocalizedMessage();
        	retVal = UPLOAD_ERROR;
        } 
        catch (IOException e) 
        {
        	// Every other I/O failure, not only an unknown host, is reported as
        	// UPLOAD_ERROR_UNKNOWN_HOST.
        	downloadError = e.getLocalizedMessage();
        	retVal = UPLOAD_ERROR_UNKNOWN_HOST;
        }
        catch (Exception e)
        {
        	downloadError = e.getLocalizedMessage();
        	retVal = UPLOAD_ERROR_UNKNOWN_HOST;
        }

		// Reached on every path after the request, so the client's connections are released
		// whether the upload succeeded or failed.
		httpclient.getConnectionManager().shutdown();
		return retVal;
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		// Runs on the UI thread, and when no listener is set the result is discarded.
		if (listener != null)
			listener.OnTaskCompleted(result);
	}
	
	@Override
	protected void onCancelled() 
	{
		
	}
}
