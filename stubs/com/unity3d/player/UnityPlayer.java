// Stand-in for the Unity engine: prints each message.
package com.unity3d.player;

public class UnityPlayer {
	/**
	 * This stub only prints the message, whereas real Unity delivers it to that GameObject's
	 * method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println(object + "." + method + ": " + message);
	}
}
