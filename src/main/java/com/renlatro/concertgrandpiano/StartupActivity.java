/*
 * On first creation, shows a splash layout over the Unity player with a row of load indicators,
 * which a background thread advances while the UI thread's priority is lowered. stopLoadingThread
 * interrupts that thread, which then hides the splash and restores the UI thread's priority.
 * loadBitmap decodes the splash image, subsampling and scaling it to the screen size.
 */
package com.renlatro.concertgrandpiano;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

public class StartupActivity extends UnityPlayerActivity {

    /**
     * The interrupt ends the animation thread, which then takes the splash off the game and nulls
     * loadIndicators, so any later onCreate shows the game without it. Without a running splash it
     * does nothing.
     */
    public static void stopLoadingThread() {
        Thread thread = loadingThread;
        if(thread != null) thread.interrupt();
    }
    /**
     * In nanoseconds, because it is added to System.nanoTime values, so the indicators advance
     * every half second.
     */
    private static final long LOAD_INDICATOR_REFRESH_INTERVAL = 500000000L;
    private static final int LOAD_INDICATOR_LENGTH = 5;
    private static volatile Thread loadingThread;
    /**
     * Non-null only until the animation ends; since the field is static, null marks the splash as
     * finished for the whole process.
     */
    private static volatile View[] loadIndicators = new View[LOAD_INDICATOR_LENGTH];
    /**
     * Index of the last visible indicator, cycling from 0 to 4; indicator 0 is never hidden.
     */
    private static volatile int targetIndicatorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A recreated activity, or one started after the animation has ended, shows the game
        // without the splash.
        if(savedInstanceState != null || loadIndicators == null) {
            return;
        }
        Runnable indicatorsUpdateRunnable;
        final int uiThreadPriority = Process.getThreadPriority(Process.myTid());
        Resources resources = getResources();
        String packageName = getPackageName();
        LayoutInflater layoutInflater = getLayoutInflater();
        // The layout and IDs are looked up by name at run time, so these resource names must exist
        // in the package.
        View view = layoutInflater.inflate(resources.getIdentifier("view_flash_screen", "layout", packageName),null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(view, layoutParams);
        for(int i=0; i<LOAD_INDICATOR_LENGTH; i++) {
            loadIndicators[i] = findViewById(resources.getIdentifier("load_indicator" + (i+1),"id", packageName));
            // Only the first indicator starts visible.
            if(i > 0) loadIndicators[i].setVisibility(View.INVISIBLE);
        }
        ImageView imageView = findViewById(resources.getIdentifier("flash_screen_image", "id", packageName));
        try {
            // Scaled to fit the physical screen size; an IOException leaves the image view without
            // an image.
            imageView.setImageBitmap(loadBitmap(resources.getIdentifier("flash_screen", "raw", packageName), getScreenSize(), false));
        } catch (IOException ignored) { }
        indicatorsUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the static field once, because the loading thread may null it between
                // checks.
                View[] indicators = loadIndicators;
                if(indicators == null) return;
                int index = targetIndicatorIndex;
                for(int i=1; i<LOAD_INDICATOR_LENGTH; i++){
                    // Shows indicators 1 through index and hides the rest: index 2 leaves 0, 1 and
                    // 2 visible and hides 3 and 4, while index 0 hides all but the first.
                    if(i <= index) indicators[i].setVisibility(View.VISIBLE);
                    else indicators[i].setVisibility(View.INVISIBLE);
                }
            }
        };
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set from inside the thread, because this call applies to the calling thread.
                Process.setThreadPriority(2);
                long lastTime = System.nanoTime() + LOAD_INDICATOR_REFRESH_INTERVAL;
                try{
                    // An interrupt that arrives during sleep throws instead, and the catch leaves
                    // the loop.
                    while(!loadingThread.isInterrupted()) {
                        // With 150 ms sleeps a tick can land up to 150 ms late. Adding the
                        // interval to lastTime rather than to the current time stops later ticks
                        // from drifting.
                        Thread.sleep(150);
                        if(System.nanoTime() >= lastTime) {
                            lastTime += LOAD_INDICATOR_REFRESH_INTERVAL;
                            targetIndicatorIndex = (targetIndicatorIndex + 1) % LOAD_INDICATOR_LENGTH;
                            // Posted through a view so the visibility changes run on the UI
                            // thread.
                            loadIndicators[0].post(indicatorsUpdateRunnable);
                        }
                    }
                } catch (InterruptedException ignored) { }
                loadingThread = null;
                loadIndicators = null;
                // Loading has ended: the splash leaves the game, and the UI thread gets its priority
                // back.
                view.post(() -> {
                    view.setVisibility(View.GONE);
                    Process.setThreadPriority(uiThreadPriority);
                });
            }
        });
        loadingThread.start();
        // A larger value means a lower priority, so from here until loading ends the UI thread runs
        // below the loading thread.
        Process.setThreadPriority(4);
    }

    /**
     * Uses the real display size in pixels, including system decoration areas, for the current
     * rotation.
     */
    public final Point getScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getRealSize(outSize);
        return outSize;
    }

    /**
     * Decodes a raw image resource so that it fits maxSize in either orientation. The stream is
     * read twice: first for the bounds only, then for the pixels.
     */
    public final Bitmap loadBitmap(int resId, Point maxSize, boolean isMutable) throws IOException {
        int maxLength;
        int minLength;
        // The longer screen side is matched to the image width and the shorter to the image
        // height, so a portrait screen is treated as landscape.
        if(maxSize.x > maxSize.y){
            maxLength = maxSize.x;
            minLength = maxSize.y;
        }
        else{
            maxLength = maxSize.y;
            minLength = maxSize.x;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Resources resources = getResources();
        InputStream is = resources.openRawResource(resId);
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        int reqWidth = options.outWidth;
        int reqHeight = options.outHeight;
        int targetLength;
        if(reqWidth > maxLength || reqHeight > minLength) {
            // Fit along the side that limits the image.
            if(!(((double)reqWidth / reqHeight) >= ((double)maxLength / minLength))) {
                targetLength = minLength;
                // The height now limits, and reqWidth is reused to hold it, so the loop below
                // works on whichever side limits.
                reqWidth = reqHeight;
            }
            else {
                targetLength = maxLength;
            }
            int powerOfTwo = 1;
            while((reqWidth >> powerOfTwo) >= targetLength) {
                ++powerOfTwo;
            }
            // Steps back to the largest power of two that keeps the sampled side at or above the
            // target, so any later scaling only shrinks; if even halving falls below the target,
            // this gives 0 and a sample size of 1.
            --powerOfTwo;
            if(powerOfTwo == 0) options.inSampleSize = 1;
            else options.inSampleSize = (int) Math.pow(2, powerOfTwo);

            // Density scaling closes any remainder. A 4000x2000 image on a 1920x1080 screen
            // samples by 2 to 2000 wide, then scales by 3840/4000 to 1920.
            if((reqWidth >> powerOfTwo) != targetLength) {
                options.inScaled = true;
                options.inDensity = reqWidth;
                options.inTargetDensity = targetLength * options.inSampleSize;
            }
        }
        options.inJustDecodeBounds = false;
        options.inMutable = isMutable;
        is = resources.openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        // Tagging the bitmap with the display density means it is drawn at its pixel size without
        // density rescaling.
        bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
        return bitmap;
    }
}
