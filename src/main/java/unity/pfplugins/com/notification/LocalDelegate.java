/*
 * Schedules, cancels and reads back local notifications for a Unity game on Android. The
 * scheduling methods pack notification text or custom-layout data into an Intent aimed at
 * NotificationReceiver. They register that Intent with AlarmManager as an RTC_WAKEUP broadcast,
 * keyed by a PendingIntent request code, and the receiver builds and posts the notification when
 * the alarm fires. The alarm-cancel methods rebuild the same PendingIntent to drop pending alarms,
 * so they must pass the request code that was scheduled. Every method reaches the system through
 * UnityPlayer.currentActivity, so an activity must be current when it is called.
 */
package unity.pfplugins.com.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class LocalDelegate extends UnityPlayerActivity {

	/**
	 * Schedules one notification secondInterval seconds from now. The notificationID is both the
	 * extra the receiver reads and the PendingIntent request code, so scheduling again with the
	 * same ID replaces the earlier alarm and its extras (FLAG_UPDATE_CURRENT) instead of adding a
	 * second alarm. No sub_notification_id is put, so the receiver reads its default of -1.
	 */
	public static void LocalNotify(int notificationID, String statusBarMessage, String title, String description, int secondInterval, boolean isStore)
	{
		// The target is wall-clock time: now plus the delay, so 3600 gives one hour from now. A
		// zero or negative delay gives a time at or before now, which AlarmManager fires at once.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, secondInterval);
		long notify_time = cal.getTimeInMillis();
		AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);		
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notification_id", notificationID);
		bundle.putString("status", statusBarMessage);
		bundle.putString("title", title);
		bundle.putString("description", description);
		bundle.putBoolean("store", isStore);
		intent.putExtras(bundle);				
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.set(AlarmManager.RTC_WAKEUP, notify_time, pendingIntent);
		Log.i("PF NOTIFICATION", "sent id: " + String.valueOf(notificationID));
	}	

	/**
	 * Batch form of LocalNotify. All arrays are read by the same index, so each must be at least
	 * as long as notificationID. Each entry gets its own alarm, keyed by its full ID.
	 */
	public static void LocalNotifyAll(int[] notificationID, int[] subNotificationID, String[] statusBarMessage, String[] title, String[] description, int[] secondInterval, boolean isStore)
	{		
		for (int i = 0; i < notificationID.length; i++)
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, secondInterval[i]);
			long notify_time = cal.getTimeInMillis();
			
			AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationReceiver.class);
			
			Bundle bundle = new Bundle();
			int realNotifId = notificationID[i];
			// IDs of 1000 and above are reduced to their integer quotient by 1000 for the extra.
			// So 3005 and 3012 both reach the receiver as 3, where their texts merge into one
			// grouped notification. Their request codes stay 3005 and 3012, so the two alarms
			// remain separate.
			if (notificationID[i] >= 1000) realNotifId = realNotifId / 1000;
			bundle.putInt("notification_id", realNotifId);
			bundle.putInt("sub_notification_id", subNotificationID[i]);
			bundle.putString("status", statusBarMessage[i]);
			bundle.putString("title", title[i]);
			bundle.putString("description", description[i]);
			bundle.putBoolean("store", isStore);
			intent.putExtras(bundle);
			// The request code is the unreduced ID, so cancelling these alarms through CancelSent
			// or CancelSentAll needs that value, not the reduced one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notificationID[i], intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			manager.set(AlarmManager.RTC_WAKEUP, notify_time, pendingIntent);
		}
	}	

	/**
	 * Schedules notifications built from custom layouts. Each datas entry must be a
	 * PFCustomNotificationData. Its string and image maps are flattened into parallel key and
	 * value arrays that fillRemoteViews in the receiver pairs by index. Putting smallLayout in the
	 * bundle is what sends the receiver down its custom path.
	 */
	public static void LocalCustomNotifyAll(int[] notificationID, int[] subNotificationID, String[] statusBarMessage, Object[] datas, int[] secondInterval, boolean isStore)
	{
		for (int i = 0; i < notificationID.length; i++)
		{
			Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationReceiver.class);
			Bundle bundle = new Bundle();
			int realNotifId = notificationID[i];
			if (notificationID[i] >= 1000) realNotifId = realNotifId / 1000;
			bundle.putInt("notification_id", realNotifId);
			bundle.putInt("sub_notification_id", subNotificationID[i]);
			bundle.putString("status", statusBarMessage[i]);
			bundle.putBoolean("store", isStore);
			PFCustomNotificationData data = (PFCustomNotificationData) datas[i];
			bundle.putString("smallLayout", data.smallLayout);
			bundle.putString("bigLayout", data.bigLayout);
			
			// The arrays are sized from the map before it is drained, and k counts entries so that
			// key k and value k stay paired.
			String[] stringIDs = new String[data.strings.size()];
			String[] stringValues = new String[data.strings.size()];
			// The map is emptied as it is read, so data.strings is empty afterwards; passing the
			// same data object again would schedule with no strings.
			Iterator it = data.strings.entrySet().iterator();
			int k = 0;
			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
				stringIDs[k] = pair.getKey();
				stringValues[k] = pair.getValue();
				Log.e("PF","adding string " + stringIDs[k]+":"+stringValues[k]);
				it.remove(); // avoids a ConcurrentModificationException
				k++;
			}
			bundle.putStringArray("stringIDs", stringIDs);
			bundle.putStringArray("stringValues", stringValues);

			String[] imageIDs = new String[data.images.size()];
			String[] imageValues = new String[data.images.size()];
			// The same draining copy is done for images. Keys are view names and values are
			// drawable names, both resolved by name in the receiver.
			it = data.images.entrySet().iterator();
			k = 0;
			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
				imageIDs[k] = pair.getKey();
				imageValues[k] = pair.getValue();
				it.remove(); // avoids a ConcurrentModificationException
				Log.e("PF","adding image " + imageIDs[k]+":"+imageValues[k]);
				k++;
			}
			bundle.putStringArray("imageIDs", imageIDs);
			bundle.putStringArray("imageValues", imageValues);

			intent.putExtras(bundle);

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, secondInterval[i]);
			long notify_time = cal.getTimeInMillis();
			
			AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			
			manager.set(AlarmManager.RTC_WAKEUP, notify_time, PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notificationID[i], intent, PendingIntent.FLAG_UPDATE_CURRENT));			
		}		
	}	

	/**
	 * Removes a notification already shown under this ID. A pending alarm for the same ID is left
	 * in place; CancelSent handles alarms.
	 */
	public static void Cancel(int notificationID)
	{
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}
	
	public static void CancelAll()
	{
		// Clearing the receiver's accumulated texts makes the next notification for any ID start a
		// fresh list instead of adding to the old inbox lines.
		NotificationReceiver.usedIDs.clear();
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Log.i("PF NOTIFICATION", "CancelAll");
	}
	
	/**
	 * Cancels a scheduled alarm by rebuilding an equivalent PendingIntent with the same component
	 * and request code. Extras are not part of the match, so an Intent without them is enough.
	 * Pass the code used when scheduling, for example 3005 rather than 3.
	 */
	public static void CancelSent (int notificationID)
	{
		try
		{
			Log.i("PF NOTIFICATION", "CancelSent id: " + String.valueOf(notificationID));
			Intent notificationIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationReceiver.class);
			PendingIntent contentIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(contentIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels runs of consecutive request codes. For each i it cancels counts[i] codes starting at
	 * notificationIDs[i], so ID 3001 with count 3 cancels 3001, 3002 and 3003. The caller's array
	 * is advanced in place, so after the call each entry holds its start plus its count. counts
	 * must be at least as long as notificationIDs.
	 */
	public static void CancelSentAll (int[] notificationIDs, int[] counts)
	{
		try
		{
			// One Intent serves every request code, because only the code differs between the
			// PendingIntents being matched.
			Intent notificationIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationReceiver.class);			
			Context c = UnityPlayer.currentActivity.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			Log.i("PF NOTIFICATION", "CancelAllSent OBJECTs good");
			for (int i = 0; i < notificationIDs.length; i++)
			{
				for (int j= 0; j < counts[i]; j++)
				{
					PendingIntent contentIntent = PendingIntent.getBroadcast(c, notificationIDs[i], notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(contentIntent);
					notificationIDs[i] = notificationIDs[i] + 1;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the ID from the activity's launch intent extras. getInt returns 0 when the key is
	 * absent, so 0 means the app was not opened from a notification.
	 */
	public static int GetLaunchNotification()
	{
		int notificationID = 0;
		Intent intent = UnityPlayer.currentActivity.getIntent();				
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				notificationID = bundle.getInt("notification_id");				
			}
		}		
		return notificationID;
	}

	/**
	 * The launch intent is only checked for having extras. The IDs themselves come from the extras
	 * of the last builder made by NotificationReceiver's standard path, which hold the alarm's
	 * bundle.
	 */
	public static int[] GetLaunchNotificationWithSubId()
	{
		// This stays null when there are no launch extras, no builder exists in this process, or
		// the notification ID is 0. Missing keys read as -1, so a builder without a sub ID yields
		// {id, -1}.
		int[] ids = null;		
		Intent intent = UnityPlayer.currentActivity.getIntent();				
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Bundle builderBundle = null;
				if (NotificationReceiver.builder != null)
				{
					Log.i("PF NOTIFICATION", "#PF NOTIF BUILDER NOT NULL, getting extras...");
					builderBundle = NotificationReceiver.builder.getExtras();
				}
				else
					Log.i("PF NOTIFICATION", "#PF NOTIF BUILDER NULL");

				if (builderBundle != null)
				{
					Log.i("PF NOTIFICATION", "PF NOTIF GetLaunchNotification id: " + builderBundle.getInt("notification_id", -1));
					int notificationID = builderBundle.getInt("notification_id", -1);
					Log.i("PF NOTIFICATION", "PF NOTIF GetLaunchNotification subId: " + builderBundle.getInt("sub_notification_id", -1));
					int subID = builderBundle.getInt("sub_notification_id", -1);
					if (notificationID != 0)
					{
						ids = new int[]{ notificationID, subID };
					}
				}
			}
		}		
		return ids;
	}

	/**
	 * Sends a Play Store install-referrer broadcast limited to this app's own package. The app's
	 * own referrer receivers get the given referrer string as they would after an install.
	 */
	public static void TestInstall(String referrer)
	{		
		String appPackageName = UnityPlayer.currentActivity.getPackageName();
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
		i.setPackage(appPackageName);
		i.putExtra("referrer", referrer);
		UnityPlayer.currentActivity.sendBroadcast(i);
	}

}
