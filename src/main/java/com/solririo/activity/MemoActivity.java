/*
 * Edits one memo text and reports the result through static fields. NewMemoData holds saved text,
 * IsCanceled marks a cancel or back press, and IsClosed turns true once the activity finishes.
 * onCreate resets all three before editing starts.
 */
package com.solririo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class MemoActivity extends Activity {
	private EditText editText;
	private String oldMemoData;
	/**
	 * These fields are volatile, so writes made on the UI thread are visible to other threads that
	 * read them.
	 */
	public volatile static boolean IsClosed;
	public volatile static boolean IsCanceled;
	public static String NewMemoData;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
		IsClosed = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		NewMemoData = null;
		IsCanceled = false;
		editText = findViewById(R.id.editText);
		Intent intent = getIntent();
		boolean showWhenLocked = intent.getBooleanExtra(Constants.INTENT_SHOW_WHEN_LOCKED, false);
		if(showWhenLocked) {
			// Before Android 8.1 the window flag shows the activity over the lock screen, and from
			// 8.1 on setShowWhenLocked does.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				setShowWhenLocked(true);
			}
		}
		oldMemoData = intent.getStringExtra(Constants.INTENT_MEMO_DATA);
		editText.setText(oldMemoData);
	}

	public final void onCancelClick(View view) {
		cancel();
	}

	public final void onUndoClick(View view) {
		// Undo restores the text that came in the intent, or an empty string when none came.
		editText.setText((oldMemoData == null) ? "" : oldMemoData);
	}

	public final void onSaveClick(View view) {
		NewMemoData = editText.getText().toString();
		IsCanceled = false;
		closeActivity();
	}

	@Override
	public final void onBackPressed() {
		cancel();
	}

	private final void cancel() {
		IsCanceled = true;
		closeActivity();
	}

	private final void closeActivity() {
		finish();
		overridePendingTransition(0, 0);
		// IsClosed is set last, so NewMemoData and IsCanceled already hold their final values when
		// it turns true.
		IsClosed = true;
	}
}
