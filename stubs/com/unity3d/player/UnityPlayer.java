// Stand-in for Unity's player, which a Unity game build supplies: only the member this plug-in uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
