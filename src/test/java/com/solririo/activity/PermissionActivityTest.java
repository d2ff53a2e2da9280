/*
 * Opens PermissionActivity with a permission id and the dialog texts, then plays the system's
 * answer through Robolectric to check the static IsApproved and IsClosed results. These cover
 * grant, an existing grant, denial, the explanation dialog with both of its buttons, and an
 * unknown id. answer() feeds the result back under the request code the activity used, so the test
 * takes the system's place.
 */
package com.solririo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * answer() checks that id 1020 asks for ACCESS_FINE_LOCATION. In alreadyGrantedApprovesAtOnce,
     * id 1010 is approved once WRITE_EXTERNAL_STORAGE is granted.
     */
    private static final int LOCATION = 1020;

    private PermissionActivity open(int permissionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra("PERMISSION_ID", permissionId)
                .putExtra("DIALOG_TITLE", "Location")
                .putExtra("DIALOG_MESSAGE", "Needed to find Bluetooth MIDI devices")
                .putExtra("DIALOG_NEGATIVE_BUTTON", "No")
                .putExtra("DIALOG_POSITIVE_BUTTON", "Ask again");
        // The permission check runs during create, so a request or a dialog already exists when
        // this returns.
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private static void answer(PermissionActivity activity, int result) {
        // The assertion fails if no request was made, since request would then be null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The result is delivered under the same request code and permissions, in the way the
        // system would reply.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void askedAndGranted() {
        PermissionActivity activity = open(LOCATION);
        assertFalse(PermissionActivity.IsClosed);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(PermissionActivity.IsApproved);
        assertTrue(PermissionActivity.IsClosed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alreadyGrantedApprovesAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Because the permission is already held, nothing is requested and the activity approves
        // and closes at once.
        PermissionActivity activity = open(1010);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(PermissionActivity.IsApproved);
        assertTrue(PermissionActivity.IsClosed);
    }

    @Test
    public void deniedAndThenExplainedBeforeAskingAgain() {
        // A denial without a reason to explain closes without approval.
        answer(open(LOCATION), PackageManager.PERMISSION_DENIED);
        assertFalse(PermissionActivity.IsApproved);
        assertTrue(PermissionActivity.IsClosed);

        // Once a rationale is due, the activity shows the explanation dialog first and makes no
        // request until its positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        PermissionActivity activity = open(LOCATION);
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("Needed to find Bluetooth MIDI devices", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click is handled through the main looper, so it must be idled before the
        // request can be read.
        shadowOf(Looper.getMainLooper()).idle();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(PermissionActivity.IsApproved);

        // The rationale flag is still set, so the dialog shows again. Its negative button closes
        // without asking.
        open(LOCATION);
        ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PermissionActivity.IsApproved);
        assertTrue(PermissionActivity.IsClosed);
    }

    @Test
    public void unknownIdAsksNothing() {
        // An id that matches no permission requests nothing and leaves the activity open.
        PermissionActivity activity = open(7);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PermissionActivity.IsClosed);
        assertFalse(activity.isFinishing());
    }
}
