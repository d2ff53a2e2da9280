/*
 * Runs FileBrowserActivity under Robolectric against a real folder tree made under the storage
 * root, and checks the listed rows, the path indicator, navigation, sorting, selection, and the
 * rename, delete and send actions of the popup menu. Each test builds an intent with intent() and
 * opens it with open(). After each action it calls settle(), which runs the paused background
 * executor and the main looper, then lays out the RecyclerView so row holders exist. names(),
 * holder() and the assertions read the list, adapter, path and selection through static members of
 * the activity rather than through the activity instance.
 */
package com.solririo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    /**
     * Work handed to AsyncTask waits in this executor until runAll is called, so each test decides
     * when a folder listing finishes.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private File music;
    private FileBrowserActivity activity;

    @Before
    public void setUp() throws IOException {
        // This must come before any activity opens; otherwise the first listing would run on the
        // real executor, out of the test's control.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // FilePathUtil keeps the first root of the sandbox; the FileProvider is to see the same.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(FilePathUtil.getRootFolder()));
        // A name unique to this run keeps the tree apart from any test folders already under the
        // same root, and the listing checks rely on seeing only these files.
        music = new File(FilePathUtil.getRootFolder(), "test" + System.nanoTime() + "/music");
        // mkdirs also creates music itself, which the writes below need as a parent.
        new File(music, "Sub").mkdirs();
        write(new File(music, "Sub/inner.mp3"), 10);
        // Sizes are chosen for the checks: 2048 bytes shows as "2KB", and B.WAV (5120 bytes) is
        // larger than a.mp3, which fixes the order under size sorting.
        write(new File(music, "a.mp3"), 2048);
        write(new File(music, "B.WAV"), 1024 * 5);
        write(new File(music, "notes.txt"), 1);
        write(new File(music, "hidden.mp3"), 1);
        // a.mp3 is the newer file (3,000,000 ms against 1,000,000 ms), so ascending date order
        // puts B.WAV first.
        new File(music, "a.mp3").setLastModified(3_000_000L);
        new File(music, "B.WAV").setLastModified(1_000_000L);
    }

    @After
    public void tearDown() {
        executor.shutdown();
    }

    /**
     * Writes size zero bytes, replacing any earlier content, so the file length equals size.
     */
    private static void write(File file, int size) throws IOException {
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * The hide entry is "%" followed by the path below the root. For a root R and music at
     * R/test5/music it reads "%/test5/music/Hidden.mp3". It spells Hidden while the file is
     * hidden.mp3, and the listings still expect that file to be gone. The recent name a.mp3 is the
     * row expected to carry the highlight colour.
     */
    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)
                .putExtra(Constants.INTENT_STARTING_FILE_PATH, music.getPath())
                .putExtra(Constants.INTENT_ITEMS_TO_HIDE, new String[]{"%" + music.getPath().substring(FilePathUtil.getRootFolder().length()) + "/Hidden.mp3"})
                .putExtra(Constants.INTENT_RECENT_FILENAME, "a.mp3");
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, and the first listing is
        // queued on the executor.
        activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        settle();
    }

    private void settle() {
        // Three rounds give a finished listing time to post back to the main thread, and give any
        // task that the post starts time to run in turn.
        for(int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            executor.runAll();
        }
        // The last idle delivers the results of the final executor round.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = FileBrowserActivity.recyclerView;
        // recyclerView is static and may not be set yet, hence the check.
        if(list != null) {
            // Without a measure and layout, the RecyclerView binds no rows and
            // findViewHolderForAdapterPosition returns null. 800 px of height is enough for the
            // few rows the tests tap.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        FileViewAdapter adapter = FileBrowserActivity.getFileViewAdapter();
        // Names are taken in adapter order, which is the order shown.
        for(int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
        return names;
    }

    private FileViewAdapter.FileViewHolder holder(String name) {
        // Only rows laid out inside the 800 px window have a holder, so callers use names near the
        // top of the list.
        int pos = names().indexOf(name);
        return (FileViewAdapter.FileViewHolder)FileBrowserActivity.recyclerView.findViewHolderForAdapterPosition(pos);
    }

    private void tap(String name) {
        holder(name).itemView.performClick();
        settle();
    }

    private String pathShown() {
        LinearLayout indicator = activity.findViewById(R.id.filepath_indicator);
        StringBuilder path = new StringBuilder();
        // The separators are part of the children's text, so the result reads like "Root / test5 /
        // music".
        for(int i = 0; i < indicator.getChildCount(); i++) path.append(((TextView)indicator.getChildAt(i)).getText());
        return path.toString();
    }

    @Test
    public void listsTheFolderFiltered() {
        open(intent());
        // Folders come first. notes.txt is left out when no extensions extra is given, and
        // hidden.mp3 is removed by the hide entry.
        assertEquals(List.of("Sub", "B.WAV", "a.mp3"), names());
        FileViewAdapter.FileViewHolder recent = holder("a.mp3");
        // a.mp3 is 2048 bytes, shown as "2KB". The recent file's name is drawn in 0xFFFF00FF,
        // while other rows use black.
        assertEquals("2KB", recent.fileSize.getText().toString());
        assertEquals(0xFFFF00FF, recent.fileName.getCurrentTextColor());
        assertEquals(0xFF000000, holder("B.WAV").fileName.getCurrentTextColor());
        assertEquals(R.drawable.ic_file, shadowOf(recent.fileItemIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_folder, shadowOf(holder("Sub").fileItemIcon.getDrawable()).getCreatedFromResId());
        // Folder rows show an empty size.
        assertEquals("", holder("Sub").fileSize.getText().toString());
        assertFalse(recent.fileDate.getText().toString().isEmpty());
        assertEquals("Root / " + music.getParentFile().getName() + " / music", pathShown());
    }

    @Test
    public void givenExtensionsAndNoFolders() {
        // With only ".txt" allowed and folders turned off, Sub and the audio files all drop out.
        open(intent().putExtra(Constants.INTENT_EXTENSIONS, new String[]{".txt"}).putExtra(Constants.INTENT_SHOW_FOLDERS, false));
        assertEquals(List.of("notes.txt"), names());
    }

    @Test
    public void navigatesByFolderPathBackAndHome() {
        // The home path is music's parent. Tapping Sub goes down one level, back returns to music,
        // home shows the parent (which holds only music), and the indicator's first child jumps to
        // the root.
        open(intent().putExtra(Constants.INTENT_HOME_PATH, music.getParent()));
        tap("Sub");
        assertEquals(List.of("inner.mp3"), names());
        assertTrue(pathShown().endsWith(" / music / Sub"));
        activity.onBackPressed();
        settle();
        assertEquals(List.of("Sub", "B.WAV", "a.mp3"), names());
        activity.findViewById(R.id.homeButton).performClick();
        settle();
        assertEquals(List.of("music"), names());
        LinearLayout indicator = activity.findViewById(R.id.filepath_indicator);
        indicator.getChildAt(0).performClick();
        settle();
        assertEquals(FilePathUtil.getRootFolder(), FileBrowserActivity.FilePath);
        // Back at the root leaves the path at the root.
        activity.onBackPressed();
        settle();
        assertEquals(FilePathUtil.getRootFolder(), FileBrowserActivity.FilePath);
    }

    @Test
    public void startsAtTheRootInAnotherAppsFolder() {
        // The browser is asked to start inside another package's media folder, but it is expected
        // to open at the root instead, with the Android folder left out of the root listing.
        File other = new File(FilePathUtil.getAndroidFolder(), "media/org.example.other");
        other.mkdirs();
        FileViewAdapter.release(); // as after the browser last closed
        open(intent().putExtra(Constants.INTENT_STARTING_FILE_PATH, other.getPath()));
        assertEquals(FilePathUtil.getRootFolder(), FileBrowserActivity.FilePath);
        assertTrue(names().contains(music.getParentFile().getName()));
        assertFalse(names().contains("Android"));
    }

    @Test
    public void restoresTheScrollPositionOnComingBack() throws IOException {
        // Thirty more rows make the list far taller than 800 px, so row 12 can be scrolled to the
        // top.
        for(int i = 10; i < 40; i++) write(new File(music, "song" + i + ".mp3"), 1);
        open(intent());
        ((LinearLayoutManager)FileBrowserActivity.recyclerView.getLayoutManager()).scrollToPositionWithOffset(12, 0);
        settle();
        // The Sub listing is started directly on the adapter, bypassing a tap, so the scroll below
        // lands between the listing running and its being shown.
        FileBrowserActivity.getFileViewAdapter().updateFilesList(music.getPath() + "/Sub");
        // scrolled while the listing has run but is not shown yet: the old rows stay bound
        executor.runAll();
        // This scroll moves rows that belong to music. Coming back must still restore row 12, so
        // the position saved for music must be the one from before the Sub listing began.
        FileBrowserActivity.recyclerView.scrollBy(0, 3000);
        settle();
        assertEquals(List.of("inner.mp3"), names());
        activity.onBackPressed();
        settle();
        assertEquals(12, ((LinearLayoutManager)FileBrowserActivity.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void withoutNavigationOrHomePathNothingMoves() {
        // With navigation off, the home button is hidden, and tapping a folder, pressing back and
        // clicking the indicator's root all leave the path and the listing at music.
        open(intent().putExtra(Constants.INTENT_ALLOW_NAVIGATION, false));
        assertEquals(View.GONE, activity.findViewById(R.id.homeButton).getVisibility());
        tap("Sub");
        activity.onBackPressed();
        settle();
        ((LinearLayout)activity.findViewById(R.id.filepath_indicator)).getChildAt(0).performClick();
        settle();
        assertEquals(music.getPath(), FileBrowserActivity.FilePath);
        assertEquals(List.of("Sub", "B.WAV", "a.mp3"), names());
    }

    @Test
    public void sortsFoldersFirstAndReversesOnSecondClick() {
        // Reversed size order puts B.WAV (5120 bytes) before a.mp3 (2048 bytes). Sorting takes
        // effect within the click, so no settle() is needed after it.
        open(intent().putExtra(Constants.INTENT_STARTING_FILE_SORT, FileSorter.BY_REVERTED_SIZE));
        Button size = activity.findViewById(R.id.sizeSortButton);
        assertEquals(List.of("Sub", "B.WAV", "a.mp3"), names());
        // Here ▲ goes with each reversed order and ▼ with the plain one. A button that is not the
        // active sort shows no arrow.
        assertEquals("Size  \u25B2", size.getText().toString());
        size.performClick();
        assertEquals(List.of("Sub", "a.mp3", "B.WAV"), names());
        assertEquals("Size  \u25BC", size.getText().toString());
        Button date = activity.findViewById(R.id.dateSortButton);
        // The first date click gives ascending date order: B.WAV (older) before a.mp3. The second
        // click reverses it.
        date.performClick();
        assertEquals(List.of("Sub", "B.WAV", "a.mp3"), names());
        assertEquals("Size", size.getText().toString());
        date.performClick();
        assertEquals(List.of("Sub", "a.mp3", "B.WAV"), names());
        assertEquals("Date Modified  \u25B2", date.getText().toString());
        Button name = activity.findViewById(R.id.nameSortButton);
        // After two clicks on name, the order is a.mp3 before B.WAV. In renamesKeepingTheExtension
        // the order follows character codes: "C" (67) comes before "a" (97), and "c" (99) after
        // it.
        name.performClick();
        name.performClick();
        assertEquals(List.of("Sub", "a.mp3", "B.WAV"), names());
        assertEquals("Name  \u25B2", name.getText().toString());
    }

    @Test
    public void tappingAFileSelectsItAndQuitSelectsNothing() {
        open(intent());
        // Tapping a file records its name, marks it selected and closed, and finishes the
        // activity. The saved scroll position is 0 because the list was never scrolled.
        tap("B.WAV");
        assertEquals("B.WAV", FileBrowserActivity.SelectedFileName);
        assertTrue(FileBrowserActivity.IsSelected);
        assertTrue(FileBrowserActivity.IsClosed);
        assertEquals(0, FileBrowserActivity.LastScrollPosition);
        assertTrue(activity.isFinishing());

        open(intent());
        // Quit finishes with no selection: SelectedFileName goes back to null even though the
        // previous open had selected a file.
        activity.onQuitButtonClicked(null);
        assertTrue(FileBrowserActivity.IsClosed);
        assertFalse(FileBrowserActivity.IsSelected);
        assertNull(FileBrowserActivity.SelectedFileName);
        assertTrue(activity.isFinishing());
    }

    private void popup(String name, int menuItem) {
        // A long click opens the popup. Menu children by index are 0 rename, 1 delete, 2 email and
        // 3 drive, and choosing one hides the popup again.
        holder(name).itemView.performLongClick();
        View menu = activity.findViewById(R.id.outsidePopupArea);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ((android.view.ViewGroup)activity.findViewById(R.id.popupMenu)).getChildAt(menuItem).performClick();
        assertEquals(View.GONE, menu.getVisibility());
    }

    private void rename(String name, String newName) {
        popup(name, 0);
        EditText field = activity.findViewById(R.id.nameInputField);
        field.setText(newName);
        // The OK click may start a listing of the changed folder, hence the settle.
        activity.findViewById(R.id.renameOkButton).performClick();
        settle();
    }

    @Test
    public void renamesKeepingTheExtension() {
        open(intent());
        popup("B.WAV", 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.renameDialogLayout).getVisibility());
        // The rename field is prefilled with the name without its extension.
        assertEquals("B", ((EditText)activity.findViewById(R.id.nameInputField)).getText().toString());
        activity.findViewById(R.id.renameCancelButton).performClick();
        rename("B.WAV", "c");
        // "c" keeps the .WAV extension and, with the code 99, sorts after a.mp3. Renaming a file
        // other than the recent one leaves IsSelectedFileRenamed false.
        assertEquals(List.of("Sub", "a.mp3", "c.WAV"), names());
        assertFalse(FileBrowserActivity.IsSelectedFileRenamed);
        // A change of case alone counts as a new name, and the file on disk takes the new case.
        rename("c.WAV", "C");
        assertEquals(List.of("Sub", "C.WAV", "a.mp3"), names());
        assertTrue(new File(music, "C.WAV").exists());
        // Renaming the recent file updates SelectedFileName, sets IsSelectedFileRenamed, and moves
        // the highlight to the new name.
        rename("a.mp3", "song");
        assertEquals("song.mp3", FileBrowserActivity.SelectedFileName);
        assertTrue(FileBrowserActivity.IsSelectedFileRenamed);
        assertEquals(0xFFFF00FF, holder("song.mp3").fileName.getCurrentTextColor());
    }

    @Test
    public void renamesANameWithoutExtensionAndReportsAFailedRename() throws IOException {
        write(new File(music, "README"), 1);
        // An empty string in the extensions lets README, which has no extension, be listed.
        // Renaming it to "notes" adds no extension.
        open(intent().putExtra(Constants.INTENT_EXTENSIONS, new String[]{""}));
        rename("README", "notes");
        assertTrue(new File(music, "notes").exists());
        // The file is deleted while its row is still listed, so the rename fails: a toast appears,
        // and the recent name and the rename flag stay as they were.
        new File(music, "a.mp3").delete(); // gone while still listed
        rename("a.mp3", "song");
        assertEquals("The file could not be renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("a.mp3", FileBrowserActivity.recentFileName);
        assertFalse(FileBrowserActivity.IsSelectedFileRenamed);
    }

    @Test
    public void refusesAnEmptyUnchangedOrTakenName() {
        open(intent());
        // An empty name is refused with a toast, and the dialog stays open for further tries.
        rename("a.mp3", "");
        assertEquals("Please enter new name", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so that the next assertion proves a new toast was shown.
        ShadowToast.reset();
        activity.findViewById(R.id.renameOkButton).performClick();
        assertEquals("Please enter new name", ShadowToast.getTextOfLatestToast());
        ((EditText)activity.findViewById(R.id.nameInputField)).setText(" a \n");
        activity.findViewById(R.id.renameOkButton).performClick();
        assertEquals("Please enter new name", ShadowToast.getTextOfLatestToast());
        ((EditText)activity.findViewById(R.id.nameInputField)).setText("hidden");
        activity.findViewById(R.id.renameOkButton).performClick();
        assertEquals("File with the same name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.renameDialogLayout).getVisibility());
        assertTrue(new File(music, "a.mp3").exists());
        assertEquals(1, new File(music, "hidden.mp3").length());
    }

    @Test
    public void deletesOnOkAndKeepsOnCancel() {
        open(intent());
        // Menu item 1 opens the delete dialog. Cancel hides it and keeps the file, and OK removes
        // the file and its row.
        popup("a.mp3", 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteDialogLayout).getVisibility());
        activity.findViewById(R.id.deleteCancelButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.deleteDialogLayout).getVisibility());
        assertTrue(new File(music, "a.mp3").exists());
        popup("a.mp3", 1);
        activity.findViewById(R.id.deleteOkButton).performClick();
        settle();
        assertFalse(new File(music, "a.mp3").exists());
        assertEquals(List.of("Sub", "B.WAV"), names());
    }

    private Intent sent(int menuItem) {
        popup("a.mp3", menuItem);
        // Returns the intent the menu item started, as Robolectric recorded it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sendsByEmailOrDriveThroughTheFileProvider() {
        open(intent());
        // The email item wraps its SEND intent in a chooser, while the drive item targets the
        // drive package directly.
        Intent chooser = sent(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent drive = sent(3);
        assertEquals("com.google.android.apps.docs", drive.getPackage());
        for(Intent send : new Intent[]{email, drive}) {
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // Both intents grant read access to a content URI from the app's fileprovider
            // authority. setUp points external storage at the same root so the provider can map
            // this path.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith("/music/a.mp3"));
        }
    }
}
