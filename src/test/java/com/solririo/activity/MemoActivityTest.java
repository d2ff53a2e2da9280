/*
 * Opens MemoActivity with "old text" and the show-when-locked extra, and checks what it hands back
 * through static fields: save gives the edited text, while undo restores the original, and cancel
 * and back give nothing but closed and canceled.
 */
package com.solririo.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {
    private MemoActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoActivity.class)
                .putExtra(Constants.INTENT_MEMO_DATA, "old text")
                .putExtra(Constants.INTENT_SHOW_WHEN_LOCKED, true);
        // setup() takes the activity through create, start and resume before the text field is
        // read.
        return Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
    }

    @Test
    public void savesTheEditedText() {
        MemoActivity activity = open();
        EditText editText = activity.findViewById(R.id.editText);
        assertEquals("old text", editText.getText().toString());
        editText.setText("new text");
        activity.onSaveClick(null);
        assertEquals("new text", MemoActivity.NewMemoData);
        assertFalse(MemoActivity.IsCanceled);
        assertTrue(MemoActivity.IsClosed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void undoRestoresAndCancelOrBackSaveNothing() {
        MemoActivity activity = open();
        EditText editText = activity.findViewById(R.id.editText);
        editText.setText("changed");
        activity.onUndoClick(null);
        assertEquals("old text", editText.getText().toString());
        activity.onCancelClick(null);
        assertTrue(MemoActivity.IsCanceled);
        assertTrue(MemoActivity.IsClosed);
        // A cancel leaves NewMemoData null, even though the field held edited text before the
        // undo.
        assertNull(MemoActivity.NewMemoData);

        activity = open();
        // A fresh open resets IsClosed, so the back check below is not carried over from the
        // earlier cancel.
        assertFalse(MemoActivity.IsClosed);
        activity.onBackPressed();
        assertTrue(MemoActivity.IsCanceled);
        assertTrue(MemoActivity.IsClosed);
        assertTrue(activity.isFinishing());
    }
}
