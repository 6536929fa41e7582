/*
 * Checks and requests the runtime permissions the app uses: sending and receiving SMS, fine
 * location, phone state and posting notifications. Each "granted" check goes through
 * checkSelfPermission, which chooses the platform or support-library check from the device API
 * level and the app's cached target SDK. The "can ask" checks defer to
 * MySettings.getCanAskForPermission, and the lists built from both decide what to request. When
 * asking is no longer possible, a dialog can send the user to the app's system details page.
 * isAlarmPopUpAllowed combines the notification permission, the app-wide notification switch and
 * the channel importance.
 */
package com.prinotor.android.ParkingSMS;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;

import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;

public class CustomPermisionChecker {

	/**
	 * Request code passed to requestPermissions and returned in the activity's permission-result
	 * callback.
	 */
	private static int REQUEST_READ_ONE_BY_ONE = 101;

	public static boolean isSendSmsPermisionGranted(Context context) {
		return ((CustomPermisionChecker.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) );
	}
	public static boolean isSendSmsPermisionDeniedWithNoAsk(Activity activity) {
		if(isSendSmsPermisionGranted(activity) ) return false;
		// False when granted. Otherwise true only when MySettings says the app may no longer ask.
		return((!MySettings.getCanAskForPermission(Manifest.permission.SEND_SMS)));
	}
	public static boolean isReadPhoneStatePermissionGranted(Context context) { return ((CustomPermisionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) );}

	public static boolean isAccessFineLocationGranted(Context context) { return ((CustomPermisionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) );}


	public static int checkSelfPermission(Context context, String permission) {
		// Before API 23 permissions are granted at install, so every permission counts as granted.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int targetSdkVersion = getTargetSdkVersion( context );

			// An app targeting below API 23 keeps the install-time model, so PermissionChecker is
			// used, which also consults app-ops.
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				return context.checkSelfPermission(permission);
			} else {
				return PermissionChecker.checkSelfPermission( context,permission);
			}
		}
		return PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 0 means not looked up yet. Later calls reuse the cached value.
	 */
	private static int targetSdkVersion = 0;

	public static int getTargetSdkVersion(Context context) {

		// If the package lookup fails the value stays 0, so the next call retries it and
		// checkSelfPermission takes the PermissionChecker branch.
		if(targetSdkVersion > 0){
			return targetSdkVersion;
		}

		try {
			targetSdkVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdkVersion;
	}

	public static void showNeedSendSmsPermission(final Context context) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button opens the app's settings page. The negative button or any
				// other button only closes the dialog.
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						CustomPermisionChecker.showAppSettings(context);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						return;
				}
			}
		};

		MySettings s = new MySettings();
		AlertDialog.Builder builder = s.AlertDialogBuilder(context);

		// The explanation and the instruction are joined with a blank line between them.
		builder.setMessage( context.getText(R.string.send_sms_permision_not_granted) + "\n\n" +
							context.getText(R.string.to_grant_permision_go_to_app_details)
		)
				.setPositiveButton(context.getText( R.string.show_app_info), listener )
				.setNegativeButton(context.getText( R.string.cancel), listener);
		AlertDialog dialog = builder.create();
		// Tapping outside does not dismiss the dialog, so the user must pick a button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showAppSettings(Context context) {
		// Any failure, such as no activity handling the intent, is swallowed and nothing opens.
		try {
			Intent intent = new Intent();

			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// A "package" URI with this app's name selects its own details page.
			Uri uri = Uri.fromParts("package", context.getPackageName(), null);
			intent.setData(uri);
			context.startActivity(intent);
		} catch(Exception e){
			//exception
		}

   }

	public static boolean isReceiveSmsPermissionGranted(Context context) {
		return ((CustomPermisionChecker.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) );
	}

	public static ArrayList<String> getUngrantedPermissions(Context context) {
		// The fixed order is SEND_SMS, location, RECEIVE_SMS, phone state, notifications, and only
		// permissions not granted are added.
		ArrayList<String> output = new ArrayList<String>();
		if(!isSendSmsPermisionGranted(context)) output.add(Manifest.permission.SEND_SMS);
		if(!isAccessFineLocationGranted(context)) output.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if(!isReceiveSmsPermissionGranted(context)) output.add(Manifest.permission.RECEIVE_SMS);
		if(!isReadPhoneStatePermissionGranted(context)) output.add(Manifest.permission.READ_PHONE_STATE);
		if(!isPostNotificationsGranted(context)) output.add(Manifest.permission.POST_NOTIFICATIONS);
		return output;
	}

	public static ArrayList<String> getUngrantedPermissionsWhichCanBeRequested(Activity activity) {
		ArrayList<String> output = new ArrayList<String>();
		// Same order as getUngrantedPermissions, with each permission also filtered by whether
		// MySettings still allows asking.
		if(!isSendSmsPermisionGranted(activity) && CanAskForSendSmsPermission(activity) ) output.add(Manifest.permission.SEND_SMS);
		if(!isAccessFineLocationGranted(activity) && CanAskForLocationPermission(activity)) output.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if(!isReceiveSmsPermissionGranted(activity) &&  CanAskForReceiveSmsPermission(activity)) output.add(Manifest.permission.RECEIVE_SMS);
		if(!isReadPhoneStatePermissionGranted(activity) && CanAskForReadPhoneStatePermission(activity) ) output.add(Manifest.permission.READ_PHONE_STATE);
		if(!isPostNotificationsGranted(activity) && CanAskForPostNotificationsPermission(activity)) output.add(Manifest.permission.POST_NOTIFICATIONS);
		return output;
	}

	public static boolean CanAskForPostNotificationsPermission(Activity activity) {
		if( MySettings.getCanAskForPermission(Manifest.permission.POST_NOTIFICATIONS)) return true;
		return false;
	}
	/**
	 * Because this returns true before Android 13, POST_NOTIFICATIONS never appears in the
	 * ungranted lists on those versions.
	 */
	public static boolean isPostNotificationsGranted(Context context) {
		// Before Android 13 there is no such permission and notifications are allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ((CustomPermisionChecker.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) );
	}

	public static boolean CanAskForSendSmsPermission(Activity activity) {
		if( MySettings.getCanAskForPermission(Manifest.permission.SEND_SMS)) return true;
		return false;
	}

	public static boolean CanAskForReceiveSmsPermission(Activity activity) {
		if( MySettings.getCanAskForPermission(Manifest.permission.RECEIVE_SMS)) return true;
		return false;
	}

	public static boolean CanAskForReadPhoneStatePermission(Activity activity) {
		if( MySettings.getCanAskForPermission(Manifest.permission.READ_PHONE_STATE)) return true;
		return false;
	}

	public static boolean CanAskForLocationPermission(Activity activity) {
		if( MySettings.getCanAskForPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return true;
		return false;
	}

	public static boolean haveUngrantedPermissions(Context context) {
		// True as soon as any one of the five permissions is missing.
		return getUngrantedPermissions( context).size() > 0;
	}




	public static boolean haveUngrantedPermissionsForWhichICanAsk(Activity activity) {
		// Gives the same answer as a non-empty getUngrantedPermissionsWhichCanBeRequested, but
		// stops at the first permission that may be asked.
		ArrayList<String> ungranted = getUngrantedPermissions( activity );
		for(String permission : ungranted){
			if(MySettings.getCanAskForPermission(permission) ) return true;
		}
		return false;
	}

	public static void askForPostNotifications(Activity activity) {
		String permission = Manifest.permission.POST_NOTIFICATIONS;
		ArrayList<String> permissionsToRequest = new ArrayList<String>();
		// The request is made only when the permission is missing, so before Android 13 nothing is
		// requested.
		if(!isPostNotificationsGranted(activity)) {
			permissionsToRequest.add(permission);
			ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), CustomPermisionChecker.REQUEST_READ_ONE_BY_ONE);
		}
	}

	/*
	 * Returns true if notifications may be posted, are enabled for the app
	 * and the given channel is not blocked
	 */

	public static boolean isAlarmPopUpAllowed(Context context, String channelId) {
		// Without the notification permission, no pop-up is allowed, whatever the channel says.
		if(!CustomPermisionChecker.isPostNotificationsGranted(context)) return false;
		// An empty channel id is treated as not allowed.
		if(channelId.isEmpty()) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 the app-wide notification switch can disable all notifications, and that
			// is checked before any channel.
			boolean notificationsAreEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
			if(!notificationsAreEnabled){
				return false;
			}
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = manager.getNotificationChannel( channelId );
			// A channel that does not exist is not treated as blocked. Example: an unknown id with
			// notifications enabled falls through and returns true.
			if(( mChannel != null) && ( mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)){
				return false;
			}
		}

		return true;
	}
}
