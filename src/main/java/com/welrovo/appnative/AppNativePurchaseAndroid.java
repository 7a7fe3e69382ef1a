/*
 * Bridges Unity calls to Android: it starts a purchase receipt check through ReceiptChecker and
 * reports the outcome back to a named Unity object and method as "true/<productId>" or
 * "false/<productId>". It also returns two app storage paths.
 */
package com.welrovo.appnative;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AppNativePurchaseAndroid{

	private static final String TAG = "AppNativePurchaseAndroid";

	/**
	 * Always returns true right after handing the request to ReceiptChecker. The verdict arrives
	 * later through UnitySendMessage. A call made while another check is still running is dropped
	 * with no callback at all.
	 */
	public static boolean AppNativePurchaseConnectVerifyReceipt(
			String productId,
			String receipt,
			String signature,
			String developerPayload,
			String callbackObjectName,
			String callbackMethodName) {

		ReceiptChecker.begin(
				productId,
				receipt,
				signature,
				developerPayload,
				new ReceiptCheckListener(productId, callbackObjectName, callbackMethodName));

		return true;
	}

	/**
	 * Files here are excluded from automatic backup, unlike the directory from getFilesDir used
	 * below.
	 */
	public static String AppNativePurchaseGetApplicationSupportPath(Context context) {
		return context.getNoBackupFilesDir().getPath();
	}

	public static String AppNativePurchaseGetDocumentsPath(Context context) {
		return context.getFilesDir().getPath();
	}

	/**
	 * For product "coins100" this sends "true/coins100" to the given object and method.
	 */
	private static void receiptSuccessFlow(String productId, String callbackGameObjectName, String callbackMethodName) {
		UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, "true" + "/" + productId);

	}

	/**
	 * Failure and error both send "false/<productId>", so Unity cannot tell them apart; only the
	 * log tag differs.
	 */
	private static class ReceiptCheckListener implements ReceiptChecker.Listener {

		private final String mProductID;
		private final String mCallbackGameObjectName;
		private final String mCallbackMethodName;

		private ReceiptCheckListener(String productId, String callbackGameObjectName, String callbackMethodName) {
			mProductID = productId;
			mCallbackGameObjectName = callbackGameObjectName;
			mCallbackMethodName = callbackMethodName;
		}

		@Override
		public void onSuccess() {
			Log.d("billing", "Purchase successful.");
			receiptSuccessFlow(mProductID, mCallbackGameObjectName, mCallbackMethodName);
		}

		@Override
		public void onFailure(String message) {
			Log.d("billing failure", message);
			UnityPlayer.UnitySendMessage(mCallbackGameObjectName, mCallbackMethodName, "false" + "/" + mProductID);
		}

		@Override
		public void onError(String message) {
			Log.d("billing error", message);
			UnityPlayer.UnitySendMessage(mCallbackGameObjectName, mCallbackMethodName, "false" + "/" + mProductID);
		}
	}
}
