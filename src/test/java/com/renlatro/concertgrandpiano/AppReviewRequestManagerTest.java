/*
 * Checks that AppReviewRequestManager.request leaves a marker file at the given path once the
 * review flow ends, and that a second request replaces an existing file with an empty one.
 */
package com.renlatro.concertgrandpiano;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class AppReviewRequestManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCompletedFlowLeavesAnEmptyMarkerInPlaceOfAnOldFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File marker = new File(folder.getRoot(), "review");
        AppReviewRequestManager.request(activity, marker.getPath());
        assertTrue(marker.exists());
        // Writes some text so the zero length checked below shows the file was rewritten, not just
        // left in place.
        try(FileWriter writer = new FileWriter(marker)) {
            writer.write("old");
        }
        AppReviewRequestManager.request(activity, marker.getPath());
        assertTrue(marker.exists());
        assertEquals(0, marker.length());
    }
}
