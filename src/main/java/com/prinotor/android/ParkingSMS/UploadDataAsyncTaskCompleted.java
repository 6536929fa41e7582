/*
 * Callback that receives UploadDataAsyncTask's status code when it completes.
 */
package com.prinotor.android.ParkingSMS;

public interface UploadDataAsyncTaskCompleted
{
	public void OnTaskCompleted(Integer result);
}
