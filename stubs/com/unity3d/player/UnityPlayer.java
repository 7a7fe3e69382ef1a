// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it only logs each
// message that the game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	private static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, String.format("%s.%s(%s)", gameObject, method, message));
	}
}
