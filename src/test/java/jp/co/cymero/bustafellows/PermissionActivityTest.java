/*
 * Checks PermissionActivity's launch flow. If storage read permission is already granted, it
 * starts UnityPlayerActivity in a cleared task. Otherwise it requests that permission with code 10
 * and, on denial, shows a dialog whose buttons either finish the activity or open the app's
 * settings page. It also checks the static helpers that test permissions, record denials and carry
 * permissions and a request code in intent extras. The dialog field and the denied list are
 * static, so each test resets both first.
 */
package jp.co.cymero.bustafellows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

	@Before
	public void cleanState() throws Exception {
		// The field is static and not otherwise reachable, so reflection sets it to null before
		// each test.
		Field dialog = PermissionActivity.class.getDeclaredField("permissionDialog");
		dialog.setAccessible(true);
		dialog.set(null, null);
		PermissionActivity.resetPermissionDeniedList();
	}

	private void grantStorage() {
		// Granting on the application's shadow makes the permission visible to every activity
		// built afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
	}

	// The class of the activity started, passing over the permission request's own intent.
	private static String startedActivity(PermissionActivity activity) {
		// Consumes the started intents in order and returns null once none are left, so a second
		// call sees only later starts.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null) return next.getComponent().getClassName();
		}
		return null;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so that work posted by the button's handler runs before the test
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void grantedOpensGameOncePerInstance() {
		grantStorage();
		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
		PermissionActivity activity = controller.get();
		int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// The mask checks that both flags are set while ignoring any others, and peek leaves the
		// intent for startedActivity.
		assertEquals(clearTask, shadowOf(activity).peekNextStartedActivity().getFlags() & clearTask);
		assertEquals(UnityPlayerActivity.class.getName(), startedActivity(activity));
		// Pausing and resuming runs the resume path again; nothing new being started shows the
		// game opens only once per instance.
		controller.pause().resume();
		assertNull(startedActivity(activity));
	}

	@Test
	public void notGrantedRequestsWithCode10ThenAllowedOpensGame() {
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		assertNull(startedActivity(activity));
		assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

		activity.onRequestPermissionsResult(10, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(UnityPlayerActivity.class.getName(), startedActivity(activity));
	}

	private PermissionActivity deny() {
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		assertNull(startedActivity(activity));
		activity.onRequestPermissionsResult(10, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		return activity;
	}

	@Test
	public void deniedShowsDialogWhoseButtonsCloseOrOpenSettings() {
		PermissionActivity activity = deny();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("設定 > アプリの権限 から\n各権限を有効にしてください。", shadowOf(dialog).getMessage().toString());
		assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button finishes the activity without starting anything and clears the
		// dialog state.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertNull(startedActivity(activity));
		assertFalse(PermissionActivity.isShowDialog());

		// A second denial must show a fresh dialog, this time to test the negative button.
		activity = deny();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("設定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent targets this app's own details page through a package: URI.
		assertEquals("package:jp.co.cymero.bustafellows", settings.getDataString());
		assertTrue(activity.isFinishing());
		assertFalse(PermissionActivity.isShowDialog());
	}

	@Test
	public void otherRequestCodeOnlyLogs() {
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		// Results for any code other than 10 are ignored, whether denied or granted.
		activity.onRequestPermissionsResult(11, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(11, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNull(startedActivity(activity));
		assertFalse(PermissionActivity.isShowDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void recordingListsEveryDenialOnceWithoutItTheFirstDecides() {
		Context context = RuntimeEnvironment.getApplication();
		String[] permissions = {Manifest.permission.CAMERA, STORAGE, Manifest.permission.CAMERA};
		// With recording on, CAMERA is listed once even though it is passed twice, and first-seen
		// order is kept.
		assertFalse(PermissionActivity.isAllowedPermissions(context, permissions, true));
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, STORAGE), PermissionActivity.getPermissionDeniedList());

		PermissionActivity.resetPermissionDeniedList();
		// With recording off, both checks return false but nothing is added to the list.
		assertFalse(PermissionActivity.isAllowedPermissions(context, permissions, false));
		assertFalse(PermissionActivity.isAllowedPermissionAll(context, false));
		assertTrue(PermissionActivity.getPermissionDeniedList().isEmpty());

		grantStorage();
		// Once storage is granted, the "all" check passes too, so here the set it checks is met by
		// storage alone.
		assertTrue(PermissionActivity.isAllowedPermission(context, STORAGE, true));
		assertTrue(PermissionActivity.isAllowedPermissionAll(context, true));
		assertTrue(PermissionActivity.getPermissionDeniedList().isEmpty());
	}

	@Test
	public void extrasCarryPermissionsJoinedWithCommasAndTheRequestCode() {
		Intent intent = new Intent();
		// A single string, an array and a list are all stored as one comma-joined string.
		PermissionActivity.putExtraRequestPermission(intent, "A");
		assertEquals("A", PermissionActivity.getExtraRequestPermission(intent));
		PermissionActivity.putExtraRequestPermission(intent, new String[] {"A", "B"});
		assertEquals("A,B", PermissionActivity.getExtraRequestPermission(intent));
		PermissionActivity.putExtraRequestPermission(intent, Arrays.asList("A", "B", "C"));
		assertEquals("A,B,C", PermissionActivity.getExtraRequestPermission(intent));

		// -1 is returned when no request code extra is present.
		assertEquals(-1, PermissionActivity.getExtraRequestCode(intent));
		PermissionActivity.putExtraRequestCode(intent, 10);
		assertEquals(10, PermissionActivity.getExtraRequestCode(intent));
	}
}
