/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: only the call the plug-in
 * makes, logging what the named game object would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
