/*
 * Runs each piece of the app once in a Robolectric JVM and prints what it reports: the splash and
 * its loading dots, the file browser, the memo editor, the permission screen, the MIDI controller,
 * billing, the review request and the crash log. Every step uses the one Application from
 * RuntimeEnvironment and the main looper, and the splash activity from step 1 serves as the
 * activity for billing and the review. Results are read back from the static fields the activities
 * and managers set, right after each call. Order matters: the splash's dots are stopped before
 * later steps, and the browser's background work must run on the paused executor before its list
 * is laid out.
 */
package com.renlatro.concertgrandpiano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnovex.JavaExceptionHandler;
import com.solririo.activity.FileBrowserActivity;
import com.solririo.activity.MemoActivity;
import com.solririo.activity.PermissionActivity;
import com.solririo.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import loopbackmidi.LoopbackMidiService;

/**
 * The start: plays the part of the game's Unity scripts, once, and prints what came back.
 * Run it with: mvn -q test -Dtest=GameScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
    /**
     * Shared by all steps for the launch intent, the package name, the files directory and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so UI updates the code posts there have taken
     * effect before a view is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // 1. Android starts the launcher activity; the scripts end the splash once the game runs.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // Gives the loading-dots thread time to take a couple of its 0.5 s steps; idle then
        // applies the visibility changes it posted.
        Thread.sleep(1100);
        idle();
        // Dots are shown from the first one on, so this count is how far the animation had got; it
        // varies with timing.
        int dots = 0;
        for(int id : new int[]{R.id.load_indicator1, R.id.load_indicator2, R.id.load_indicator3, R.id.load_indicator4, R.id.load_indicator5}) {
            if(startup.findViewById(id).getVisibility() == View.VISIBLE) dots++;
        }
        System.out.println("1. splash over the game, " + dots + " of 5 dots shown a moment later; stopLoadingThread");
        // Ends the dot animation and hides the splash before the other screens are started.
        StartupActivity.stopLoadingThread();

        // 2. The file browser on a music folder with a few files.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Creates the folder in Robolectric's sandboxed storage; each file gets 4096 zero bytes so
        // it has a non-zero size to list.
        music.mkdirs();
        for(String name : new String[]{"Moonlight.mp3", "Etude.wav", "practice notes.txt"}) {
            try(FileOutputStream out = new FileOutputStream(new File(music, name))) {
                out.write(new byte[4096]);
            }
        }
        // AsyncTasks the browser starts are queued on this executor instead of running; runAll
        // below runs them on this thread, so the listing is complete before idle delivers the
        // result.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent browse = new Intent(app, FileBrowserActivity.class).putExtra("STARTING_FILE_PATH", music.getPath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
        executor.runAll();
        idle();
        RecyclerView list = browser.findViewById(R.id.recyclerView);
        // A RecyclerView creates no child rows until it is measured and laid out; without these
        // two calls getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder listed = new StringBuilder();
        for(int i = 0; i < list.getChildCount(); i++) {
            listed.append(i == 0 ? "" : ", ").append(((TextView)list.getChildAt(i).findViewById(R.id.fileName)).getText());
        }
        System.out.println("2. listed: " + listed);
        // Which file is second depends on the order the browser lists them in; the click stores
        // the choice in the static SelectedFileName.
        list.getChildAt(1).performClick();
        System.out.println("   tapped the second: SelectedFileName = " + FileBrowserActivity.SelectedFileName);

        // 3. The memo editor.
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, new Intent(app, MemoActivity.class).putExtra("MEMO_DATA", "Practise the left hand")).setup().get();
        ((EditText)memo.findViewById(R.id.editText)).append(", then both hands");
        // Called directly, as the save button would; the edited text ends up in the static
        // NewMemoData.
        memo.onSaveClick(null);
        System.out.println("3. memo saved: NewMemoData = " + MemoActivity.NewMemoData);

        // 4. The location permission, answered as the system would after the user allows it.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, new Intent(app, PermissionActivity.class).putExtra("PERMISSION_ID", 1020)).setup().get();
        // The request the activity made on create, echoed back below with its own code and
        // permission names.
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // Granted before the result is delivered, so a permission check made while handling it
        // agrees with the GRANTED result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("4. asked " + request.requestedPermissions[0] + ": IsApproved = " + PermissionActivity.IsApproved);

        // 5. MIDI through the stand-in loopback device.
        LoopbackMidiService.install().plugIn("Loopback MIDI");
        // One listener serves both the input and the output side.
        ConnectionListener connection = new ConnectionListener() {
            public void onPortOpenSucceeded() { System.out.println("   port opened"); }
            public void onPortOpenFailed() { System.out.println("   port open failed"); }
            public void onDeviceOpenFailed() { System.out.println("   device open failed"); }
        };
        // Null device callback: plug and unplug events go unreported. Bytes sent to the device's
        // input come back on its output, where the proxy gets them decoded, so sendNoteOn(0, 60,
        // 100) prints "noteOn 60 velocity 100".
        MidiController midi = new MidiController(app, null, connection, connection, new OutPortHandlerProxy() {
            public void noteOn(int noteNumber, int velocity) { System.out.println("   came back: noteOn " + noteNumber + " velocity " + velocity); }
            public void noteOff(int noteNumber) { System.out.println("   came back: noteOff " + noteNumber); }
            public void sustainPedal(boolean isDown) { System.out.println("   came back: sustainPedal " + isDown); }
            public void allNoteOff() { System.out.println("   came back: allNoteOff"); }
        });
        MidiDeviceDescription device = midi.getMidiDeviceDescriptions(true)[0];
        System.out.println("5. MIDI device: " + device.name);
        midi.openInput(device, device.inputs[0]);
        midi.openOutput(device, device.outputs[0]);
        midi.sendNoteOn(0, 60, 100);
        // Closes the ports and devices the controller opened.
        midi.release();

        // 6. The premium purchase.
        PurchaseManager.CreateBillingClient(startup, "premium");
        PurchaseManager.Connect();
        PurchaseManager.QueryPremiumPurchase();
        System.out.println("6. billing connected: code " + PurchaseManager.BillingClientStateResponseCode + "; premium purchase checked: "
                + PurchaseManager.PremiumPurchaseChecked + ", owned: " + (PurchaseManager.PremiumPurchase != null));

        // 7. The review request.
        File marker = new File(app.getFilesDir(), "review_requested");
        // Once the review flow completes, an empty marker file is left at this path.
        AppReviewRequestManager.request(startup, marker.getPath());
        System.out.println("7. review flow done, marker file there: " + marker.exists());

        // 8. The crash log; the handler that was there before stands for the engine's own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("   earlier handler also got: " + e));
        File logs = new File(app.getFilesDir(), "logs");
        JavaExceptionHandler.registerExceptionHandler(logs.getPath(), "crash.log");
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "example-thread");
        thread.start();
        // Waits for the thread to die, so the handler has written the log before it is read.
        thread.join();
        // The regex drops the tab-indented "at" stack-frame lines to keep the printout short.
        System.out.println("8. crash.log:" + new String(Files.readAllBytes(new File(logs, "crash.log").toPath())).replaceAll("(?m)^\tat .*\n", ""));
    }
}
