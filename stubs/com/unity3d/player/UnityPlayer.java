/*
 * Stand-in for the Unity engine's player class, which hosts this plug-in in the game. Unity hands
 * each message to a script on the named game object; here it is written to android.util.Log under
 * the tag "Unity", as "gameObject.method message", so that tests and UnityHost read every reply.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
