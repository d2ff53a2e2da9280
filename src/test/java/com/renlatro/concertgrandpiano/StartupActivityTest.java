/*
 * Follows StartupActivity's splash from creation to stop: the splash view lies over the game view,
 * its image is scaled to the screen, and the loading dots step round until stopLoadingThread ends
 * them and hides the splash. The splash shows only once per process. So a later activity in the
 * same process, and one recreated from saved state, must show the game with no splash, and each of
 * them stops the loading thread afterwards.
 */
package com.renlatro.concertgrandpiano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solririo.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private static final int[] DOTS = {R.id.load_indicator1, R.id.load_indicator2, R.id.load_indicator3, R.id.load_indicator4, R.id.load_indicator5};

    /**
     * Idles the main looper so posted dot changes apply, then counts visible dots. It asserts they
     * form a run from the first: 1, 2, 3 shown gives 3, while 1 and 3 alone fail.
     */
    private static int dotsShown(StartupActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for(int i = 0; i < DOTS.length; i++) {
            if(activity.findViewById(DOTS[i]).getVisibility() == View.VISIBLE) {
                assertEquals("dots are shown from the first on", i, shown);
                shown++;
            }
        }
        return shown;
    }

    // The splash runs once a process, so one test follows it from start to end.
    @Test
    public void splashLiesOverTheGameAndItsDotsRunUntilStopped() throws Exception {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).create();
        StartupActivity activity = controller.get();
        for(int i = 0; i < DOTS.length; i++) {
            assertEquals(i == 0, activity.findViewById(DOTS[i]).getVisibility() == View.VISIBLE);
        }
        // Up to create only the first dot is shown; starting and resuming lays the splash over the
        // content.
        controller.start().resume().visible();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Game view at index 0, splash at index 1, so the splash is drawn on top.
        assertEquals(2, content.getChildCount());
        assertSame(activity.findViewById(R.id.flash_screen_view), content.getChildAt(1));
        Bitmap bitmap = ((BitmapDrawable)((ImageView)activity.findViewById(R.id.flash_screen_image)).getDrawable()).getBitmap();
        Point screen = activity.getScreenSize();
        // 1280x720 fitted to the longer side of the screen
        assertEquals(Math.max(screen.x, screen.y), bitmap.getWidth());

        // The dots advance one a step, every 0.5 s, and wrap from five back to one.
        final int first = dotsShown(activity);
        int shown = first;
        long firstStep = 0;
        // Polls every 20 ms and counts only changes. Each must be the previous count % 5 + 1, so 5
        // wraps to 1, and five steps return to the starting count.
        for(int steps = 0; steps < 5; ) {
            Thread.sleep(20);
            int now = dotsShown(activity);
            if(now == shown) continue;
            assertEquals(shown % 5 + 1, now);
            if(steps == 0) firstStep = System.nanoTime();
            shown = now;
            steps++;
        }
        assertEquals(first, shown);
        // Timed from the first change, so four 0.5 s intervals are expected; the window of
        // 1600–2700 ms allows for thread scheduling.
        long fourSteps = (System.nanoTime() - firstStep) / 1000000;
        assertTrue(fourSteps + " ms", fourSteps > 1600 && fourSteps < 2700);

        StartupActivity.stopLoadingThread();
        // Time for the thread to see the stop and hide the splash. The count a second later must
        // not have moved.
        Thread.sleep(300);
        shown = dotsShown(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.flash_screen_view).getVisibility());
        Thread.sleep(1000);
        assertEquals(shown, dotsShown(activity));
        // A second activity in the same process gets the game without the splash.
        assertGameWithoutSplash(Robolectric.buildActivity(StartupActivity.class).setup().get());
    }

    private static void assertGameWithoutSplash(StartupActivity activity) {
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.flash_screen_view));
        StartupActivity.stopLoadingThread();
    }

    @Test
    public void aRecreatedActivityShowsTheGameWithoutTheSplash() {
        // Created from a saved-state bundle, so this one shows no splash either.
        assertGameWithoutSplash(Robolectric.buildActivity(StartupActivity.class).create(new Bundle()).get());
    }
}
