/*
 * Turns alarm broadcasts scheduled by LocalDelegate into posted notifications, choosing the
 * standard or custom path by whether a smallLayout extra is present. The standard path records
 * each description in the static usedIDs map under its notification ID. Once an ID has several
 * descriptions, it reposts that ID as one inbox-style notification listing them. The last builder
 * the standard path creates is kept in a static field that
 * LocalDelegate.GetLaunchNotificationWithSubId reads. Tapping either kind of notification opens
 * ResultNotification with the IDs and the store flag.
 */
package unity.pfplugins.com.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class NotificationReceiver extends BroadcastReceiver {	
	/**
	 * Keyed by the reduced notification ID. Only LocalDelegate.CancelAll clears it, so texts keep
	 * accumulating across alarms for as long as the process lives.
	 */
	public static Map<Integer, PFNotificationData> usedIDs = new HashMap<Integer, PFNotificationData>(); //notificationID, list of strings 
	public static NotificationManagerCompat notificationManager=null;
	/**
	 * Holds the last standard builder, replaced on every standard notification and read by
	 * LocalDelegate to recover the launch IDs.
	 */
	public static NotificationCompat.Builder builder=null;
	
	public NotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only LocalCustomNotifyAll puts smallLayout, so its alarms take the custom path and all
		// other alarms take the standard one.
		if (intent.getExtras().getString("smallLayout") == null)
			StandartNotification(context, intent);
		else
			CustomNotification(context, intent);
	}

	private static void StandartNotification(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		int notification_id = bundle.getInt("notification_id", 0);
		int sub_notification_id = bundle.getInt("sub_notification_id", -1);
		Log.i("PF NOTIFICATION", "PF NOTIF onReceive id: " + String.valueOf(notification_id));
		Log.i("PF NOTIFICATION", "PF NOTIF onReceive  SUB id: " + String.valueOf(sub_notification_id));
		
		// 0 is also what GetLaunchNotification returns for no notification, so an ID of 0 is never
		// posted.
		if (notification_id == 0)
			return;

		boolean isStore = bundle.getBoolean("store", false);
		String title = bundle.getString("title", null);
		String description = bundle.getString("description", null);
		String status = bundle.getString("status", null);
		
		notificationManager = NotificationManagerCompat.from(context);

		// This must run before the usedIDs lookups below, which assume an entry for this ID
		// already exists.
		InitLocalNotify(notification_id, description);

		Intent notificationIntent = new Intent(context, ResultNotification.class).putExtra("notification_id", notification_id)
																				.putExtra("sub_notification_id", sub_notification_id)
																				.putExtra("store", isStore);

		// The request code is the notification ID, so taps on different IDs keep separate extras,
		// while a repost of the same ID updates them.
		PendingIntent pIntent = PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources resources = context.getResources();
        String packageName = context.getPackageName();
		Bitmap bmp_ic_app = BitmapFactory.decodeResource(resources,
            resources.getIdentifier("notify_icon_large", "drawable", packageName));

		builder = new NotificationCompat.Builder(context)
								  .setAutoCancel(true)
								  .setContentTitle(title)
								  .setContentText(description)
								  .setContentIntent(pIntent)
								  .setLargeIcon(bmp_ic_app)
								  .setSmallIcon(resources.getIdentifier("notify_icon_small", "drawable", packageName))
								  .setColor(0x00FF00);
		// The alarm's bundle is kept on the builder so GetLaunchNotificationWithSubId can read
		// notification_id and sub_notification_id back.
		builder.setExtras(bundle);
		// With several texts under one ID, for example three alarms reduced to ID 3, the
		// notification shows the number 3 and one bulleted line per text, headed by the status
		// message.
		if (usedIDs.get(notification_id).Count() > 1)
		{
			builder.setNumber(usedIDs.get(notification_id).Count());
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle().setBigContentTitle(status).setSummaryText(title);
			for(String msg : usedIDs.get(notification_id).Texts())
			{
				msg = "\u2022 " + msg;
				inboxStyle.addLine(msg);
			}
			builder.setStyle(inboxStyle);
			notificationManager.cancel(notification_id);
		}
		notificationManager.notify(notification_id, builder.build());
	}

	private static void CustomNotification(Context context, Intent intent)
	{
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		Bundle bundle = intent.getExtras();
		int notification_id = bundle.getInt("notification_id",0);
		int sub_notification_id = bundle.getInt("sub_notification_id",-1);
		boolean isStore = bundle.getBoolean("store",false);

		RemoteViews bigLayout = null;
		RemoteViews smallLayout = null;

		String bigLayoutID = bundle.getString("bigLayout");
		if (bigLayoutID != null)
		{
			bigLayout = new RemoteViews(packageName, resources.getIdentifier(bigLayoutID, "layout", packageName));
			fillRemoteViews(bigLayout, bundle, resources, packageName);
		}
		String smallLayoutID = bundle.getString("smallLayout");
		// A smallLayout name is required on this path; bigLayout is optional and is built only
		// when present.
		smallLayout = new RemoteViews(packageName, resources.getIdentifier(smallLayoutID, "layout", packageName));
		fillRemoteViews(smallLayout, bundle, resources, packageName);

		Intent notificationIntent = new Intent(context, ResultNotification.class).putExtra("notification_id", notification_id)
																				.putExtra("sub_notification_id", sub_notification_id)
																				.putExtra("store", isStore)
																				.putExtra("smallLayout", smallLayoutID)
																				.putExtra("bigLayout", bigLayoutID);

		// Unlike the standard path, every custom notification shares request code 0 and
		// notification ID 0, so each new one replaces the one shown and its tap extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
								  .setSmallIcon(resources.getIdentifier("notify_icon_small", "drawable", packageName))								  
								  .setAutoCancel(true)
								  .setContentIntent(pIntent)
								  .setContent(smallLayout);
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		Notification notif =  builder.build();
		if (bigLayout != null)
		{
			// The expanded view is set on the built Notification, after build, instead of through
			// the builder.
			notif.bigContentView = bigLayout;
		}
		notificationmanager.notify(0, notif);
	}

	/**
	 * Fills a layout by resource name. Each string or image key is looked up as a view ID and
	 * skipped when getIdentifier returns 0, meaning no such view exists. Image values are looked
	 * up as drawables. All four arrays must be present, with each value array as long as its key
	 * array, which LocalCustomNotifyAll guarantees.
	 */
	private static void fillRemoteViews(RemoteViews layout, Bundle bundle, Resources res, String packName)
	{
		String[] stringIDs = bundle.getStringArray("stringIDs");
		String[] stringValues = bundle.getStringArray("stringValues");
		String[] imageIDs = bundle.getStringArray("imageIDs");
		String[] imageValues = bundle.getStringArray("imageValues");		

		for (int i = 0; i < stringIDs.length; i++)
		{
			int resID = res.getIdentifier(stringIDs[i], "id", packName);
			if (resID > 0)
			{
				layout.setTextViewText(resID, stringValues[i]);
			}
		}

		for (int i = 0; i < imageIDs.length; i++)
		{
			int resID = res.getIdentifier(imageIDs[i], "id", packName);
			if (resID > 0)
			{
				layout.setImageViewResource(resID, res.getIdentifier(imageValues[i], "drawable", packName));
			}
		}		
	}

	/**
	 * The first description for an ID creates its entry and later ones are added to it, so
	 * repeated alarms for one ID build up the inbox list.
	 */
	public static void InitLocalNotify(int notificationID, String description)
	{
		if (usedIDs.containsKey(notificationID))
		{
			usedIDs.get(notificationID).Add(description);
		}
		else
			usedIDs.put(notificationID, new PFNotificationData(description));
	}
}
