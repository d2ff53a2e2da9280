/*
 * Makes one runtime-permission request behind a transparent window and reports the answer through
 * the static IsApproved and IsClosed. The intent's PERMISSION_ID picks storage (1010) or location
 * (1020). Any other value leaves permissionStr null, so nothing is requested and the activity
 * stays open. If the permission is already granted it closes at once. If a rationale should be
 * shown, a dialog built from intent strings lets the user decline or ask again. Otherwise the
 * system prompt appears, and onRequestPermissionsResult records the answer and closes.
 */
package com.solririo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class PermissionActivity extends Activity {
	public static boolean IsApproved;
	public static boolean IsClosed;
	/**
	 * These values serve both as the PERMISSION_ID read from the intent and as the request codes
	 * passed to requestPermissions.
	 */
	private final int PERMISSION_EXTERNAL_STORAGE = 1010;
	private final int PERMISSION_ACCESS_LOCATION = 1020;
	private String permissionStr;
	private int permissionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IsApproved = false;
		IsClosed = false;
		Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		// Alpha 0 makes the content view invisible, so only the dialogs show.
		frameLayout.setAlpha(0);
		setContentView(frameLayout);
		// Landscape is requested on every Android version except 8.0.
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		Intent intent = getIntent();
		boolean showWhenLocked = intent.getBooleanExtra(Constants.INTENT_SHOW_WHEN_LOCKED, false);
		if(showWhenLocked) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				setShowWhenLocked(true);
			}
		}
		int permissionType = intent.getIntExtra("PERMISSION_ID", -1);
		switch(permissionType) {
			case PERMISSION_EXTERNAL_STORAGE:
				permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				permissionId = PERMISSION_EXTERNAL_STORAGE;
				break;
			case PERMISSION_ACCESS_LOCATION:
				// Below Android 10 this asks for coarse location, and from 10 on for fine
				// location.
				permissionStr = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
				permissionId = PERMISSION_ACCESS_LOCATION;
				break;
		}
		if(permissionStr != null) {
			checkAndRequestPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_EXTERNAL_STORAGE:
			case PERMISSION_ACCESS_LOCATION: {
				// Only the first result is read, since exactly one permission is requested. An
				// empty array, which an interrupted request gives, counts as denied.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					IsApproved = true;
				} else {
					IsApproved = false;
				}
				closeActivity();
				return;
			}
		}
	}

	private void checkAndRequestPermission() {
		if(checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED){
			// The system returns true here after an earlier denial, so the dialog explains before
			// asking again.
			if(shouldShowRequestPermissionRationale(permissionStr)){
				requestPermissionAgain();
			} else{
				requestPermissions(new String[]{permissionStr}, permissionId);
			}
		} else {
			IsApproved = true;
			closeActivity();
		}
	}

	private void requestPermissionAgain() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Intent intent = getIntent();
		builder.setTitle(intent.getStringExtra("DIALOG_TITLE"))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(intent.getStringExtra("DIALOG_MESSAGE"))
				.setNegativeButton(intent.getStringExtra("DIALOG_NEGATIVE_BUTTON"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IsApproved = false;
						closeActivity();
					}
				})
				.setPositiveButton(intent.getStringExtra("DIALOG_POSITIVE_BUTTON"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Asking again leads to the same onRequestPermissionsResult, which sets
						// the result and closes.
						requestPermissions(new String[]{permissionStr}, permissionId);
					}
				});
		AlertDialog dialog = builder.show();
		// The dialog cannot be cancelled, so back or an outside touch cannot dismiss it and leave
		// no result. One of its two buttons must be pressed.
		dialog.setCancelable(false);
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(0, 0);
		// IsClosed is set last, so IsApproved is already final when it turns true.
		IsClosed = true;
	}
}
