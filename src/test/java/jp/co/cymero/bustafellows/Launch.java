package jp.co.cymero.bustafellows;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.welrovo.appnative.AppNativePurchaseAndroid;
import com.welrovo.appnative.AppNativeSytemAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The start: Android's launcher and the game's scripts, played on Robolectric.
// mvn -B -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws InterruptedException {
		ShadowLog.stream = System.out;
		// Android's launcher starts PermissionActivity; the user taps Allow.
		Activity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(PermissionActivity.REQ_CODE_RET_PERMISSION,
				requested, new int[] {PackageManager.PERMISSION_GRANTED});
		System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The game's scripts call the plugin.
		AppNativeSytemAndroid.AppNativeSystemInit(activity);
		System.out.println("online: " + AppNativeSytemAndroid.AppNativeSystemIsOnline(activity));
		System.out.println("application support: " + AppNativePurchaseAndroid.AppNativePurchaseGetApplicationSupportPath(activity));
		System.out.println("documents: " + AppNativePurchaseAndroid.AppNativePurchaseGetDocumentsPath(activity));
		AppNativePurchaseAndroid.AppNativePurchaseConnectVerifyReceipt("sample_item", "{\"orderId\":\"sample\"}",
				"sample_signature", "sample_payload", "Purchase", "OnVerifyReceipt");
		// The check runs on an AsyncTask; its answer reaches the game on the main looper.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("UnityPlayer").isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
