package unity.pfplugins.com.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * Filled by the game for one custom notification: layout names, and view names mapped to their
 * text (strings) or drawable name (images).
 */
public class PFCustomNotificationData {
	public String smallLayout;
	public String bigLayout;
	public Map<String, String> strings = new HashMap<String, String>();
	public Map<String, String> images = new HashMap<String, String>();
}
