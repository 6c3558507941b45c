/*
 * Drives the plug-in's static entry points on LocalDelegate under Robolectric and checks what
 * Android ends up holding: alarms scheduled in the shadow AlarmManager, notifications posted in
 * the shadow NotificationManager, activities started by a tap and broadcasts sent. Each test
 * schedules through a static call, fires the alarms with fireAlarms, and only then inspects the
 * posted notifications. The receiver's static usedIDs set is shared across tests, so setup clears
 * it before each new game activity is built.
 */
package unity.pfplugins.com.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalDelegateTest {
	private LocalDelegate game;
	private NotificationManager notifications;

	@Before
	public void openGame()
	{
		// usedIDs is static and outlives each activity, so without this clear, ids from an earlier
		// test would carry into the next one.
		NotificationReceiver.usedIDs.clear();
		game = Robolectric.buildActivity(LocalDelegate.class).setup().get();
		notifications = game.getSystemService(NotificationManager.class);
	}

	/** Sends every scheduled alarm's PendingIntent, as Android does when its time comes. */
	static void fireAlarms(LocalDelegate game)
	{
		// Every alarm scheduled so far is fired at once, whatever its trigger time, so tests never
		// wait for real delays.
		ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		// Idling the main looper lets the broadcasts that the fired intents queue be handled
		// before the caller asserts on posted notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ScheduledAlarm> alarms()
	{
		return shadowOf(game.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private static String text(Notification n, String key)
	{
		// String.valueOf turns a missing extra into "null", so the assertion fails on a mismatch
		// instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void launcherOpensTheGameAsUnitysCurrentActivity()
	{
		Intent launch = game.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
		assertEquals(LocalDelegate.class.getName(), launch.getComponent().getClassName());
		// Building the activity in setup is expected to make it Unity's current activity, which
		// the static calls rely on for a context.
		assertSame(game, UnityPlayer.currentActivity);
	}

	@Test
	public void localNotifyPostsAtItsTimeAndASecondTextMakesAnInbox()
	{
		LocalDelegate.LocalNotify(7, "status", "Energy", "full", 60, false);
		// The delay is in seconds: 60 becomes now plus 60000 ms, with 2000 ms allowed for the time
		// taken between the call and the check.
		assertEquals(System.currentTimeMillis() + 60000, alarms().get(0).triggerAtTime, 2000);
		fireAlarms(game);
		Notification first = shadowOf(notifications).getNotification(7);
		assertEquals("Energy", text(first, Notification.EXTRA_TITLE));
		assertEquals("full", text(first, Notification.EXTRA_TEXT));
		assertEquals(game.getResources().getIdentifier("notify_icon_small", "drawable", game.getPackageName()), first.icon);
		assertNotNull(first.getLargeIcon());

		// A second text under the same id 7 is expected to turn the notification into an inbox
		// with both lines, each prefixed with a bullet, and number 2.
		LocalDelegate.LocalNotify(7, "status", "Energy", "chest", 60, false);
		fireAlarms(game);
		Notification inbox = shadowOf(notifications).getNotification(7);
		assertEquals(2, inbox.number);
		assertArrayEquals(new CharSequence[] { "\u2022 full", "\u2022 chest" }, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void localNotifyAllKeepsEachAlarmAndShowsThemUnderIdOverThousand()
	{
		LocalDelegate.LocalNotifyAll(new int[] { 3001, 3002 }, new int[] { 1, 2 }, new String[] { "s", "s" }, new String[] { "Quest", "Quest" }, new String[] { "one", "two" }, new int[] { 10, 20 }, false);
		assertEquals(2, alarms().size());
		fireAlarms(game);
		// Ids 3001 and 3002 both divide to 3 by thousands, so two alarms yield a single
		// notification with two inbox lines.
		assertEquals(1, shadowOf(notifications).size());
		assertArrayEquals(new CharSequence[] { "\u2022 one", "\u2022 two" }, shadowOf(notifications).getNotification(3).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void localCustomNotifyAllDrawsTheLayoutWithItsTextAndSkipsUnknownViews()
	{
		PFCustomNotificationData data = new PFCustomNotificationData();
		data.smallLayout = "notify_custom";
		data.strings.put("notify_text", "Double gold");
		// A view name with no matching resource must not stop the posting; the check below only
		// reads the view that exists.
		data.strings.put("no_such_view", "lost");
		data.images.put("notify_image", "notify_icon_large");
		LocalDelegate.LocalCustomNotifyAll(new int[] { 5 }, new int[] { 0 }, new String[] { "s" }, new Object[] { data }, new int[] { 10 }, false);
		fireAlarms(game);
		Notification custom = shadowOf(notifications).getNotification(0);
		// The RemoteViews are inflated into a throwaway FrameLayout so the text view can be found
		// by the id resolved from its name.
		TextView view = custom.contentView.apply(game, new FrameLayout(game)).findViewById(game.getResources().getIdentifier("notify_text", "id", game.getPackageName()));
		assertEquals("Double gold", view.getText().toString());
	}

	@Test
	public void cancelRemovesOneAndCancelAllRemovesAllAndRestartsInboxes()
	{
		LocalDelegate.LocalNotify(1, "s", "t", "a", 1, false);
		LocalDelegate.LocalNotify(2, "s", "t", "b", 1, false);
		fireAlarms(game);
		LocalDelegate.Cancel(1);
		assertNull(shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));
		LocalDelegate.CancelAll();
		assertEquals(0, shadowOf(notifications).size());

		LocalDelegate.LocalNotify(2, "s", "t", "c", 1, false);
		fireAlarms(game);
		// After CancelAll a single new text shows number 0, proving the stored inbox for id 2 was
		// cleared along with the posted notifications.
		assertEquals(0, shadowOf(notifications).getNotification(2).number);
	}

	@Test
	public void cancelSentCancelsOneAlarmAndCancelSentAllItsCountedRange()
	{
		LocalDelegate.LocalNotifyAll(new int[] { 3000, 3001, 3002, 4000 }, new int[4], new String[4], new String[4], new String[] { "a", "b", "c", "d" }, new int[] { 5, 5, 5, 5 }, false);
		LocalDelegate.CancelSent(4000);
		assertEquals(3, alarms().size());
		// Starting at 3000 with a count of 2 cancels 3000 and 3001; with 4000 already gone, only
		// 3002 stays, so text "c" appears under id 3.
		LocalDelegate.CancelSentAll(new int[] { 3000 }, new int[] { 2 });
		assertEquals(1, alarms().size());
		fireAlarms(game);
		assertEquals("c", text(shadowOf(notifications).getNotification(3), Notification.EXTRA_TEXT));
	}

	@Test
	public void aTapOpensTheGameWithTheNotificationsIds() throws Exception
	{
		// Before any tap the launch queries report nothing: 0 for the id and null for the pair.
		assertEquals(0, LocalDelegate.GetLaunchNotification());
		assertNull(LocalDelegate.GetLaunchNotificationWithSubId());

		LocalDelegate.LocalNotifyAll(new int[] { 2005 }, new int[] { 5 }, new String[] { "s" }, new String[] { "t" }, new String[] { "d" }, new int[] { 1 }, false);
		fireAlarms(game);
		shadowOf(notifications).getNotification(2).contentIntent.send();
		// The tap starts ResultNotification; building it with that intent makes it forward the
		// extras by starting the game activity, built next.
		Robolectric.buildActivity(ResultNotification.class, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
		Robolectric.buildActivity(LocalDelegate.class, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
		assertEquals(2, LocalDelegate.GetLaunchNotification());
		// The id 2005 is reported as 2, its thousands, paired with the sub-id 5 passed at
		// scheduling.
		assertArrayEquals(new int[] { 2, 5 }, LocalDelegate.GetLaunchNotificationWithSubId());
	}

	@Test
	public void testInstallSendsTheReferrerToThisPackage()
	{
		LocalDelegate.TestInstall("utm_source=test");
		// The shadow application records sent broadcasts, so the referrer intent can be read back
		// without a receiver.
		Intent sent = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.vending.INSTALL_REFERRER", sent.getAction());
		assertEquals(game.getPackageName(), sent.getPackage());
		assertEquals("utm_source=test", sent.getStringExtra("referrer"));
	}

	@Test
	public void notificationIdZeroPostsNothing()
	{
		LocalDelegate.LocalNotify(0, "s", "t", "d", 1, false);
		fireAlarms(game);
		assertEquals(0, shadowOf(notifications).size());
	}
}
