/*
 * Walks through a game's use of the plug-in in one run: repeated texts under one id, a batch under
 * an id over a thousand and a custom layout, then prints what was posted and what the game learns
 * after a tap. It reuses LocalDelegateTest.fireAlarms to stand in for the alarm times passing and
 * prints the results instead of asserting them.
 */
package unity.pfplugins.com.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What a game's scripts would do with the plug-in, with Android's part played by Robolectric:
 * mvn test -Dtest=NotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

	@Test
	public void run() throws Exception
	{
		LocalDelegate game = Robolectric.buildActivity(LocalDelegate.class).setup().get();
		LocalDelegate.LocalNotify(7, "status", "Energy", "Your energy is full", 60, false);
		LocalDelegateTest.fireAlarms(game);
		// The 120-second delay does not matter here, as fireAlarms fires every scheduled alarm at
		// once.
		LocalDelegate.LocalNotify(7, "status", "Energy", "A chest is ready", 120, false);
		LocalDelegateTest.fireAlarms(game);
		LocalDelegate.LocalNotifyAll(new int[] { 3001 }, new int[] { 1 }, new String[] { "status" }, new String[] { "Quest" }, new String[] { "A quest awaits" }, new int[] { 30 }, false);
		PFCustomNotificationData data = new PFCustomNotificationData();
		data.smallLayout = "notify_custom";
		data.strings.put("notify_text", "Double gold today");
		data.images.put("notify_image", "notify_icon_large");
		LocalDelegate.LocalCustomNotifyAll(new int[] { 5 }, new int[] { 0 }, new String[] { "status" }, new Object[] { data }, new int[] { 10 }, false);
		// This one call posts both the quest and the custom notification.
		LocalDelegateTest.fireAlarms(game);

		NotificationManager manager = game.getSystemService(NotificationManager.class);
		for (StatusBarNotification posted : manager.getActiveNotifications())
		{
			Notification n = posted.getNotification();
			// Only inbox-style notifications carry text lines; others give null, printed as such.
			CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			System.out.println("posted: id=" + posted.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " number=" + n.number + " inbox=" + (lines == null ? null : Arrays.asList(lines)));
			// Only the custom notification has a content view, so it alone gets its layout text
			// printed.
			if (n.contentView != null)
				System.out.println("  custom text: " + ((TextView) n.contentView.apply(game, new FrameLayout(game)).findViewById(game.getResources().getIdentifier("notify_text", "id", game.getPackageName()))).getText());
		}

		// The player taps the quest notification: ResultNotification opens the game again.
		Notification quest = shadowOf(manager).getNotification(3);
		// Sending the content intent is the tap; the next two builds replay ResultNotification
		// forwarding the extras to the game.
		quest.contentIntent.send();
		Intent result = shadowOf(game.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(ResultNotification.class, result).setup();
		Robolectric.buildActivity(LocalDelegate.class, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
		System.out.println("GetLaunchNotification: " + LocalDelegate.GetLaunchNotification());
		System.out.println("GetLaunchNotificationWithSubId: " + Arrays.toString(LocalDelegate.GetLaunchNotificationWithSubId()));
	}

}
