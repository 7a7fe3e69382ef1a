/*
 * Gates entry into the Unity player screen on the permissions in uses_permissions. Each resume
 * rebuilds a static denied list by checking every permission. If all are granted, or the device is
 * below API 23, it starts UnityPlayerActivity once; otherwise it requests the denied ones. The
 * result callback rebuilds the list from the grant results and either launches Unity or shows a
 * non-cancelable dialog that finishes the activity or opens app settings. The static list and
 * dialog are shared with any caller of the public helpers, and the list must be reset before any
 * check adds to it.
 */
package jp.co.cymero.bustafellows;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
	private static final String TAG = "PermissionActivity";

	public static final int REQ_CODE_RET_PERMISSION = 10;

	public static final String[] uses_permissions = new String [] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
	};

	private static final String EXTRA_NAME_PERMISSION = "request_permission";
	private static final String EXTRA_NAME_REQUEST_CODE = "request_code";

	/**
	 * Set on the first jump so that a later onResume or permission result never starts the Unity
	 * activity a second time.
	 */
	private boolean jumpingUnityActivity = false;

	/**
	 * Stays null until resetPermissionDeniedList runs, so addPermissionDeniedList needs a reset
	 * first.
	 */
	private static List<String> permissionDeniedList;
	private static Dialog permissionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// パーミッションダイアログ表示中
		if (isShowDialog()) return;
		// Android 5.1 以下
		resetPermissionDeniedList();
		// Passing true visits every permission and records each denied one, instead of stopping at
		// the first.
		if (isAllowedPermissionAll(this, true)) {
			jumpUnityActivity();
			return;
		}
		// Android 6.0 以上
		List<String> deniedPermissions = getPermissionDeniedList();
		// The denied list is carried through the extra as a comma-joined string and split back,
		// e.g. [A, B] becomes "A,B" and then {"A", "B"}.
		Intent intent = new Intent();
		// リクエストパーミッションを格納
		putExtraRequestPermission(intent, deniedPermissions);
		String requestPermissions = getExtraRequestPermission(intent);
		if (Build.VERSION.SDK_INT >= 23) {
			// The answer arrives in onRequestPermissionsResult with this request code.
			requestPermissions(requestPermissions.split(",", 0), REQ_CODE_RET_PERMISSION);
		} else {
			jumpUnityActivity();
		}
	}

	// Unity 画面へ遷移する (一度だけ)
	private void jumpUnityActivity() {
		if (jumpingUnityActivity) return;
		jumpingUnityActivity = true;
		// Unity をアクティベートする
		Intent intent = new Intent(this, UnityPlayerActivity.class);
		// CLEAR_TASK with NEW_TASK empties the task first, so this activity is not left behind
		// under the Unity screen.
		intent.setFlags (
				Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_NEW_TASK|
				Intent.FLAG_ACTIVITY_CLEAR_TASK
		);
		startActivity(intent);
	}

	// 未許可パーミッションリスト
	public static void resetPermissionDeniedList() {
		permissionDeniedList = new ArrayList<>();
	}
	public static List<String> getPermissionDeniedList() {
		return permissionDeniedList;
	}
	public static void addPermissionDeniedList(String permission) {
		// A duplicate is logged and ignored, so each name appears at most once.
		if (permissionDeniedList.contains(permission)) {
			Log.e(TAG, String.format("already registered item: %s", permission));
			return;
		}
		permissionDeniedList.add(permission);
	}

	// ダイアログ表示中
	public static boolean isShowDialog() {
		return (null != permissionDialog);
	}

	// パーミッションチェック (単体)
	public static boolean isAllowedPermission(Context context, String permission, boolean registList) {
		// Below API 23 permissions are granted at install, so this returns true without touching
		// the list.
		if (Build.VERSION.SDK_INT < 23) return true;
		if (PermissionChecker.checkSelfPermission(context, permission)
				== PermissionChecker.PERMISSION_GRANTED) {
			return true;
		}
		// 毎回リセットするため、呼び出し空間でリセットすること
		// 呼び出し毎のログを保持したいので、適宜チェックすること
		if (registList) {
			addPermissionDeniedList(permission);
		}
		return false;
	}
	// パーミッションチェック (複数)
	public static boolean isAllowedPermissions(Context context, String[] permissions, boolean registList) {
		if (Build.VERSION.SDK_INT < 23) return true;
		// With registList false the loop stops at the first denial; with true it checks all of
		// them so each denial is recorded.
		boolean unPermission = false;
		for (String permission : permissions) {
			if (!isAllowedPermission(context, permission, registList)) {
				unPermission = true;
				if (!registList) {
					break;
				}
			}
		}
		return !unPermission;
	}
	// パーミッションチェック (すべて)
	public static boolean isAllowedPermissionAll(Context context, boolean registList) {
		if (Build.VERSION.SDK_INT < 23) return true;
		boolean unPermission = false;
		for (String permission : uses_permissions) {
			if (!isAllowedPermission(context, permission, registList)) {
				unPermission = true;
				if (!registList) {
					break;
				}
			}
		}
		return !unPermission;
	}
	// リクエスト結果用 (単体)
	public static void putExtraRequestPermission(Intent intent, String value) {
		intent.putExtra(EXTRA_NAME_PERMISSION, value);
	}
	// リクエスト結果用 (複数)
	public static void putExtraRequestPermission(Intent intent, String [] values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			builder.append(value).append(",");
		}
		// Each value is followed by a comma and the last character is dropped, e.g. {"A", "B"}
		// gives "A,B," and then "A,B".
		intent.putExtra(EXTRA_NAME_PERMISSION, builder.substring(0, builder.length() - 1));
	}
	// リクエスト結果用 (リスト)
	public static void putExtraRequestPermission(Intent intent, List<String> valueList) {
		String [] values = valueList.toArray(new String[valueList.size()]);
		putExtraRequestPermission(intent, values);
	}
	// リクエスト結果用 (単体/複数)
	public static String getExtraRequestPermission(Intent intent) {
		return intent.getStringExtra(EXTRA_NAME_PERMISSION);
	}
	// 要求コード用
	public static void putExtraRequestCode(Intent intent, int value) {
		intent.putExtra(EXTRA_NAME_REQUEST_CODE, value);
	}
	// 要求コード用
	public static int getExtraRequestCode(Intent intent) {
		// Returns -1 when the extra is absent.
		return intent.getIntExtra(EXTRA_NAME_REQUEST_CODE, -1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The list is rebuilt from the callback alone, pairing permissions[i] with
		// grantResults[i].
		resetPermissionDeniedList();
		for (int i=0; i<permissions.length; i++) {
			String permission = permissions[i];
			if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
				addPermissionDeniedList(permission);
			}
		}
		// Any other request code is only logged, and the activity stays as it is.
		if (REQ_CODE_RET_PERMISSION == requestCode) {
			if (getPermissionDeniedList().size() == 0) {
				jumpUnityActivity();
			} else {
				showLaunchLimitDialog(this);
			}
		} else {
			Log.e(TAG, String.format("error: invalid request code: %d", requestCode));
		}
	}

	public static void showLaunchLimitDialog(final Activity activity) {
		AlertDialog.Builder builder= new AlertDialog.Builder(activity);
		// Kept in a static field so that onResume skips the check while the dialog is up; each
		// button handler clears it.
		permissionDialog = builder
				.setMessage("設定 > アプリの権限 から\n各権限を有効にしてください。")
				.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
						permissionDialog = null;
					}
				})
				.setNegativeButton("設定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The package URI opens this app's own details page, where permissions can
						// be enabled.
						i.setData(Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(i);
						activity.finish();
						permissionDialog = null;
					}
				})
				.create();
		// Not cancelable, so the user must press a button, and each button clears the static
		// field.
		permissionDialog.setCancelable(false);
		permissionDialog.show();
	}
}
