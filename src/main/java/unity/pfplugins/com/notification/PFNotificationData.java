package unity.pfplugins.com.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The descriptions received for one notification id, in arrival order.
 */
public class PFNotificationData {
	private List<String> texts = new ArrayList<String>();

	public PFNotificationData(String description)
	{
		texts.add(description);
	}

	public void Add(String description)
	{
		texts.add(description);
	}

	public int Count()
	{
		return texts.size();
	}

	public Iterable<String> Texts()
	{
		return texts;
	}
}
