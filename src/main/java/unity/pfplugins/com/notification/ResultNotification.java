package unity.pfplugins.com.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a notification: opens the game with the notification's extras, so that
 * GetLaunchNotification finds them.
 */
public class ResultNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, LocalDelegate.class).putExtras(getIntent()));
		finish();
	}
}
