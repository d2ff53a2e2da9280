package com.solririo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Activity that lists files and folders, with a long-press menu to rename, delete, email or send a
 * file to Google Drive. Its state lives in statics that are set in onCreate and cleared in
 * closeActivity.
 */
public class FileBrowserActivity extends Activity {

    //-------------------------------------------------------------------------
    // fields

    // The lock to synchronize UI operations of this activity
    public static final ReentrantLock UIlock = new ReentrantLock(true);

    /**
     * Colors are ARGB; the yellow highlight marks the item the open menu or dialog acts on.
     */
    private static final int HIGHLIGHTED_ITEM_VIEW_COLOR	= 0xFFFFFF00;
    private static final int NORMAL_ITEM_VIEW_COLOR = 0xFFFFFFFF;
    private static final int RENAME_INPUTFIELD_STROKE_COLOR	= 0xFF909090;
    private static final String NAME_SORT_BUTTON_LABEL = "Name";
    private static final String SIZE_SORT_BUTTON_LABEL = "Size";
    private static final String DATE_SORT_BUTTON_LABEL = "Date Modified";
    /**
     * Down and up triangles, appended to the label of the active sort button.
     */
    private static final char SORT_MARKER = '\u25BC';
    private static final char REVERTED_SORT_MARKER = '\u25B2';

    // The file path on this device that will be opened first
    // when this activity is invoked
    public static String startingFilePath = null;

    // The recent filename to highlight on this device
    public static String recentFileName = null;

    // The flag to indicate whether we are currently busy
    // processing and should block any UI operations
    public static boolean blockUI = false;

    // The item position in the file list mostly at the first position in the display,
    // this value will be saved and used to position the list at
    // this position whenever this activity opens and gets the list
    public static volatile int LastScrollPosition = -1;

    // Identifier to indicate whether this activity is already closed
    public static volatile boolean IsClosed = false;

    // The selected state of this activity (when the user clicks an item to select it)
    public static volatile boolean IsSelected = false;

    // The state that will be used to indicate whether the selected file has been renamed
    public static volatile boolean IsSelectedFileRenamed = false;

    // The selected file name (only name - without the path prefix)
    //
    // When the value is null, the user has not made a selection yet
    public static volatile String SelectedFileName = null;

    // The path of the folder currently shown in the list,
    // used to navigate to the parent folder on back press
    public static volatile String FilePath = null;

    // Only files with these extensions are listed;
    // set by caller via intent to activity, or the defaults when none are given
    public static String[] fileExtensionsToShow = null;

    // The specified file patterns here will be hidden (excluded from the list of items shown)
    //
    // A leading % stands for the root folder; entries are matched in lower case
    public static String[] itemsToHide = null;

    // The flag to specify whether user will be allowed to navigate
    // (up or down the folder hierarchy)
    public static boolean allowNavigation = true;
    public static boolean showFolders = true;

    // The flag to indicate whether to use popup menu for file items
    public static boolean usePopupMenu = true;

    /**
     * Set in onCreate and nulled in closeActivity; the static helpers below depend on them.
     */
    static RecyclerView recyclerView;
    private static FileViewAdapter fileViewAdapter;

    public static FileViewAdapter getFileViewAdapter(){
        return fileViewAdapter;
    }
    private static FrameLayout popupMenuLayout;
    private static FrameLayout fileRenameLayout;
    private static FrameLayout fileDeleteLayout;

    /**
     * These flags mirror each overlay's visibility so that onBackPressed knows what to close.
     */
    private static boolean isPopupOpened = false;
    private static boolean isFileRenameDialogOpened = false;
    private static boolean isFileDeleteDialogOpened = false;

    /**
     * Set by openPopupMenu; the target path is the folder and the name joined with File.separator.
     */
    private static String popupMenuFilePath = null;
    private static String popupMenuFileName = null;
    private static String popupMenuTargetFile = null;

    private static View popupMenuItemView = null;

    /**
     * Filled by the task posted in onCreate after layout; they stay zero until it runs.
     */
    private static int popupMenuWidth = 0;
    private static int popupMenuHeight = 0;
    public static float touchPosX = 0;
    public static float touchPosY = 0;
    private static int decorViewHeight = 0;
    public static View.OnTouchListener touchPosOnTouchListener = null;

    static DisplayMetrics displayMetrics = null;

    public volatile static int SortMode;

    // The button views
    private Button nameSortButton;
    private Button sizeSortButton;
    private Button dateSortButton;

    private String homePath;

    //-------------------------------------------------------------------------
    // open pop menu
    public static void openPopupMenu(
            final String filePath, final String fileName, View itemView)
    {
        popupMenuLayout.setVisibility(View.VISIBLE);
        isPopupOpened = true;

        // vibrate
        Vibrator v = (Vibrator)popupMenuLayout.getContext().getSystemService(VIBRATOR_SERVICE);
        // A 1 ms vibration as touch feedback when the menu opens.
        v.vibrate(1);

        View popupMenu = popupMenuLayout.findViewById(R.id.popupMenu);

        // The menu's right edge goes at the touch point and the menu is centred vertically on it.
        // x is clamped at 0 and y at the decor height minus the menu height, so the bottom stays
        // on screen. Example: touch (900, 1800), menu 400x600 and decor 1920 give x 500 and y
        // min(1320, 1500) = 1320.
        float x 	= touchPosX - popupMenuWidth;
        float y 	= touchPosY - popupMenuHeight/2;
        float mx	= decorViewHeight - popupMenuHeight;
        float curY 	= mx < y ? mx : y;
        popupMenu.setTranslationX(0 > x ? 0 : x);
        popupMenu.setTranslationY(curY);

        popupMenuFilePath = filePath;
        popupMenuFileName = fileName;
        popupMenuTargetFile = filePath + File.separator + fileName;
        popupMenuItemView = itemView;

        // highlight the clicked item until the menu or dialog is closed
        itemView.setBackgroundColor(HIGHLIGHTED_ITEM_VIEW_COLOR);
    }

    public static void closePopupMenu(){
        popupMenuLayout.setVisibility(View.GONE);
        isPopupOpened = false;
    }

    private static void resetMenuItemColor(){
        if(popupMenuItemView != null){
            popupMenuItemView.setBackgroundColor(NORMAL_ITEM_VIEW_COLOR);
            popupMenuItemView = null;
        }
    }
    //-------------------------------------------------------------------------
    // check whether the the filename provided indeed matches the given recent filename
    public static boolean isRecentFileName(String fileName){
        // Matches only while the list shows the starting folder, comparing both folder and name
        // without regard to case. recentFileName is tested first; startingFilePath is dereferenced
        // only after that.
        return recentFileName != null &&
                ((startingFilePath.equalsIgnoreCase(FileViewAdapter.getCurFilePath()) &&
                        recentFileName.equalsIgnoreCase(fileName)));
    }
    //-------------------------------------------------------------------------
    // get filename from the supplied file name
    // by removing the file extension
    private static String getFileNameOnly(String fileName){
        // Only a dot after the first character counts, so "a.b.mp3" gives "a.b" and ".nomedia"
        // stays whole.
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) { // no -1 and 0
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }
    //-------------------------------------------------------------------------
    // get the file extension alone
    private static String getFileExtensionOnly(String fileName){
        // "a.b.mp3" gives ".mp3" with the dot included, so appending it to a bare name restores a
        // full file name. "readme" and ".nomedia" have none and give "".
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) { // no -1 and 0
            fileName = fileName.substring(pos);
        } else {
            fileName = "";
        }
        return fileName;
    }
    //---------------------------------------------------------------------
    // Handle rename operation (menu item click)
    public final void onRenameClicked(final View v){
        closePopupMenu(); // close the popup menu

        // show the dialog
        fileRenameLayout.setVisibility(View.VISIBLE);
        isFileRenameDialogOpened = true;

        EditText textInputField = fileRenameLayout.findViewById(R.id.nameInputField);

        // set it with the file name only (without the file extension string)
        textInputField.setText(getFileNameOnly(popupMenuFileName));
        textInputField.selectAll();		// just pre-select the text

        // just to make virtual keyboard appear
        textInputField.requestFocus();
    }

    //---------------------------------------------------------------------
    // Handle delete operation click
    public final void onDeleteClicked(final View v){
        closePopupMenu(); // close the popup menu

        // show the dialog
        fileDeleteLayout.setVisibility(View.VISIBLE);
        isFileDeleteDialogOpened = true;
    }

    //---------------------------------------------------------------------
    // Handle email action
    // get the item and send it to email client
    public final void onEmailClicked(final View v){

        closePopupMenu();
        resetMenuItemColor();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("vnd.android.cursor.dir/email");

        File zpfile = new File(popupMenuTargetFile);

        // The authority must match a FileProvider declared as "<package>.fileprovider".
        // getUriForFile throws IllegalArgumentException for a file outside its configured paths.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zpfile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app needs this grant to read the content URI.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(sendIntent, "Please choose an email app"));
    }
    //---------------------------------------------------------------------
    // Open file in Google Drive
    public final void onGoogleDriveClicked(final View v){

        closePopupMenu();
        resetMenuItemColor();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/octet-stream");

        File zpfile = new File(popupMenuTargetFile);

        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zpfile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Limits the intent to this one package instead of offering a chooser.
        sendIntent.setPackage("com.google.android.apps.docs");

        startActivity(sendIntent);
    }
    //-------------------------------------------------------------------------
    // convert dp to px
    public static int pxFromDp(final Context context, final float dp) {
        if(displayMetrics == null){
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // Rounds to the nearest pixel: 7dp at density 2.75 is 19.25 + 0.5, truncated to 19. The
        // metrics are cached on the first call and cleared in closeActivity.
        return (int)(dp * displayMetrics.density + 0.5f);
    }

    //-------------------------------------------------------------------------
    // Set while this activity is being closed
    public static boolean IsClosing = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        // Runs the UI thread at a raised priority, the level the platform uses for video.
        Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
        // These statics outlive an instance within the process, so every flag is reset when a new
        // browser opens.
        IsClosing = false;
        IsClosed = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);

        blockUI = false;

        IsSelected = false;
        IsSelectedFileRenamed = false;
        SelectedFileName = null;

        FilePathUtil.initAppRootFolder(this);
        Intent i = getIntent();
        startingFilePath = i.getStringExtra(Constants.INTENT_STARTING_FILE_PATH);
        if(startingFilePath == null){
            startingFilePath = FilePathUtil.getMusicFolder();
        }

        homePath = i.getStringExtra(Constants.INTENT_HOME_PATH);
        // Without HOME_PATH there is no place to return to, so the home button is hidden.
        if(homePath == null){
            findViewById(R.id.homeButton).setVisibility(View.GONE);
        }

        // - filter only files with extensions given inside "extensions" parameter
        // - if no such custom extension list defined, filter files based on predefined extension list
        fileExtensionsToShow = i.getStringArrayExtra(Constants.INTENT_EXTENSIONS);
        if(fileExtensionsToShow == null){
            fileExtensionsToShow = Constants.DEFAULT_EXTENSIONS_TO_SHOW;
        }

        // - filter out files matching the list in "hiddenItems" parameter
        itemsToHide = i.getStringArrayExtra(Constants.INTENT_ITEMS_TO_HIDE);
        if(itemsToHide != null){
            final int len = itemsToHide.length;
            for(int idx = 0; idx < len; ++idx){
                // A "%/" prefix becomes the root folder, and then the whole entry, root included,
                // is lower-cased. "%/Android" becomes the root folder path plus "/android", all in
                // lower case.
                if(itemsToHide[idx].startsWith("%/")){
                    itemsToHide[idx] = itemsToHide[idx].replaceFirst(
                            "%", FilePathUtil.getRootFolder());
                }
                itemsToHide[idx] = itemsToHide[idx].toLowerCase();
            }
        }

        allowNavigation = i.getBooleanExtra(Constants.INTENT_ALLOW_NAVIGATION, true);
        showFolders = i.getBooleanExtra(Constants.INTENT_SHOW_FOLDERS, true);
        usePopupMenu = i.getBooleanExtra(Constants.INTENT_USE_POPUP_MENU, true);

        int startingSortMode = i.getIntExtra(Constants.INTENT_STARTING_FILE_SORT, FileSorter.BY_NAME);
        // -1 means there is no scroll position to restore.
        LastScrollPosition = i.getIntExtra(Constants.INTENT_STARTING_SCROLL_POS, -1);
        recentFileName = i.getStringExtra(Constants.INTENT_RECENT_FILENAME);

        boolean showWhenLocked = i.getBooleanExtra(Constants.INTENT_SHOW_WHEN_LOCKED, false);
        if(showWhenLocked){
            // FLAG_SHOW_WHEN_LOCKED is deprecated from API 27, where setShowWhenLocked replaces
            // it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                setShowWhenLocked(true);
            }
        }

        // The popup menu and both dialogs are built only when USE_POPUP_MENU is true; otherwise
        // their layouts stay null.
        if(usePopupMenu){

            // Records the raw screen coordinates of each touch so that openPopupMenu can place the
            // menu where the item was pressed.
            touchPosOnTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchPosX = event.getRawX();
                    touchPosY = event.getRawY();
                    // Returning false lets the item's own click and long-click handling still
                    // receive the touch.
                    return false; // to not consume the event
                }
            };

            // set up popup menu window
            popupMenuLayout = (FrameLayout)getLayoutInflater().inflate(
                    R.layout.file_browser_popup_menu,
                    null);
            // Added over the content view, so the layer covers the whole screen above the list.
            addContentView(popupMenuLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // set the click listener for this popup menu layer
            // to close the menu as soon as user clicks
            // somewhere outside of the menu
            popupMenuLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    v.setVisibility(View.GONE);
                    isPopupOpened = false;
                    resetMenuItemColor();
                }
            });

            // move popup to invisible area as soon as created
            popupMenuLayout.setTranslationY(50000);
            popupMenuLayout.post(new Runnable() {
                @Override
                public void run() {
                    View popupMenu = popupMenuLayout.findViewById(R.id.popupMenu);
                    popupMenuWidth = popupMenu.getWidth();
                    popupMenuHeight = popupMenu.getHeight();

                    decorViewHeight = popupMenu.getRootView().getHeight();

                    // move to original position
                    popupMenuLayout.setTranslationY(0);

                    // then turnoff the layout visibility
                    // so that they are only shown if needed
                    popupMenuLayout.setVisibility(View.GONE);
                }
            });

            //---------------------------------------------------------------------
            // Rename file prompt dialog setup

            // set up file rename input dialog
            fileRenameLayout = (FrameLayout)getLayoutInflater().inflate(
                    R.layout.file_rename_dialog,
                    null);
            addContentView(fileRenameLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // consumes clicks on the dialog layers
            final View.OnClickListener dialogMessageConsumer = new View.OnClickListener(){
                @Override
                public void onClick(View v){
                }
            };
            fileRenameLayout.setOnClickListener(dialogMessageConsumer);

            // set up listener for cancel button
            View renameCancelButton = fileRenameLayout.findViewById(R.id.renameCancelButton);
            renameCancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    fileRenameLayout.setVisibility(View.GONE);
                    isFileRenameDialogOpened = false;
                    resetMenuItemColor();
                }
            });

            // set up listenenr for rename button click
            View renameOkButton = fileRenameLayout.findViewById(R.id.renameOkButton);
            renameOkButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){

                    EditText nameEdit = fileRenameLayout.findViewById(R.id.nameInputField);
                    String newName = nameEdit.getText().toString();
                    String oldNameOnly = getFileNameOnly(popupMenuFileName);

                    if(newName.trim().length() == 0){
                        Toast.makeText(FileBrowserActivity.this,
                                "Please enter new name", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Newlines become spaces before trimming. The comparison with the old name
                    // happens after trimming, so added padding alone does not count as a new name.
                    newName = newName.replace("\n", " ");
                    newName = newName.trim(); // trim to remove any unnecessary empty space
                    if(newName.equals(oldNameOnly)){

                        Toast.makeText(FileBrowserActivity.this,
                                "Please enter new name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The original extension is always kept; only the part before it is renamed.
                    String newFileName = newName + getFileExtensionOnly(popupMenuFileName);
                    boolean renamed;

                    File newFile = new File(popupMenuFilePath + File.separator + newFileName);
                    // A case-only change such as "song" to "Song" can name the same file on
                    // case-insensitive storage. So the exists() check is skipped here and the
                    // rename goes through a temporary name in two steps.
                    if(newName.equalsIgnoreCase(oldNameOnly)){
                        // handle case when the new name differs only in the letter case,
                        // in this case the file existence test
                        // would report the old file itself
                        String tmp = newFile.toString() + "." + new Random().nextLong() + ".tmp";
                        File tmpFile = new File(tmp);

                        // rename to intermediate name
                        renamed = new File(popupMenuTargetFile).renameTo(tmpFile);
                        // then rename to our new target, or back to the old name if that fails
                        if(renamed && !(renamed = tmpFile.renameTo(newFile))){
                            tmpFile.renameTo(new File(popupMenuTargetFile));
                        }

                    } else{

                        // but if it is not an identical file (different name)
                        // then we check if there already is another file with such name
                        if(newFile.exists()){

                            Toast.makeText(FileBrowserActivity.this,
                                    "File with the same name already exists", Toast.LENGTH_SHORT).show();

                            return;
                        }

                        // rename the file
                        renamed = new File(popupMenuTargetFile).renameTo(newFile);
                    }

                    if(!renamed){
                        Toast.makeText(FileBrowserActivity.this,
                                "The file could not be renamed", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // if the old file name is equal to the recent file name,
                    // then we have to update the recent file name to be the new name
                    if(isRecentFileName(popupMenuFileName)){
                        recentFileName = newFileName;
                        SelectedFileName = newFileName;
                        IsSelectedFileRenamed = true;
                    }

                    fileRenameLayout.setVisibility(View.GONE);
                    isFileRenameDialogOpened = false;
                    resetMenuItemColor();

                    // refresh display list
                    fileViewAdapter.updateFilesList();
                }
            });

            // turn visibility off so that the layout
            // is only displayed when needed
            fileRenameLayout.setVisibility(View.GONE);

            // ** set the background shape of the input editor dialog
            // as a custom shape to give it a text box-like border like background
            EditText textInputField = fileRenameLayout.findViewById(R.id.nameInputField);

            // The shape is an 8dp rounded rectangle with a 1dp inset hole rounded at 7dp, so only
            // a 1dp gray ring is painted around the field. At density 2.0 these are 16, 14 and 2
            // pixels.
            int rx = pxFromDp(this, 8);
            int cx = pxFromDp(this, 7);
            int bx = pxFromDp(this, 1);
            float[] outerRect = new float[] { rx, rx, rx, rx, rx, rx, rx, rx };
            float[] cornerRadia = new float[] { cx, cx, cx, cx, cx, cx, cx, cx };

            ShapeDrawable backgroundShape = new ShapeDrawable( new RoundRectShape(outerRect,
                    new RectF(bx, bx, bx, bx), cornerRadia));
            backgroundShape.getPaint().setColor(RENAME_INPUTFIELD_STROKE_COLOR);
            textInputField.setBackground(backgroundShape);

            //---------------------------------------------------------------------
            // Delete file prompt dialog setup
            // set up file delete input dialog
            fileDeleteLayout = (FrameLayout)getLayoutInflater().inflate(
                    R.layout.file_delete_dialog,
                    null);
            addContentView(fileDeleteLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            fileDeleteLayout.setOnClickListener(dialogMessageConsumer);

            // set up listener for cancel button
            View deleteCancelButton = fileDeleteLayout.findViewById(R.id.deleteCancelButton);
            deleteCancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    fileDeleteLayout.setVisibility(View.GONE);
                    isFileDeleteDialogOpened = false;
                    resetMenuItemColor();
                }
            });

            // set up listenenr for DELETE button click
            View deleteOkButton = fileDeleteLayout.findViewById(R.id.deleteOkButton);
            deleteOkButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){

                    // Deletes the file the menu was opened on, then refreshes the list.
                    if(!new File(popupMenuTargetFile).delete()){
                        Toast.makeText(FileBrowserActivity.this,
                                "The file could not be deleted", Toast.LENGTH_SHORT).show();
                    }

                    // turn visibility off again
                    fileDeleteLayout.setVisibility(View.GONE);
                    isFileDeleteDialogOpened = false;
                    resetMenuItemColor();

                    // refresh display list
                    fileViewAdapter.updateFilesList();
                }
            });

            // turn visibility off so that the layout
            // is only displayed when needed
            fileDeleteLayout.setVisibility(View.GONE);
        }

        //-----------------------------------------------------------------------

        // initialize button views
        nameSortButton = findViewById(R.id.nameSortButton);
        sizeSortButton = findViewById(R.id.sizeSortButton);
        dateSortButton = findViewById(R.id.dateSortButton);

        // set up the file and folder icons of the file view adapter
        FileViewAdapter.init(getDrawable(R.drawable.ic_file), getDrawable(R.drawable.ic_folder));

        // then set up the recycler view
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // then set up file view adapter
        fileViewAdapter = new FileViewAdapter(this);
        recyclerView.setAdapter(fileViewAdapter);
        recyclerView.setHasFixedSize(true);

        // Gives the buttons their labels now; applySort refreshes them again after the sort mode
        // is set.
        updateSortButtonLabels();
        applySort(startingSortMode);

        // then pass the list of starting files to display
        // ** note this must be called AFTER the adapter is set up
        fileViewAdapter.updateFilesList(startingFilePath);

        // restore position view of the starting file
        if(LastScrollPosition != -1) {
            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(LastScrollPosition, 0);
        }
    }

    //---------------------------------------------------------------------
    // Do sorting
    private void applySort(int mode){
        // Modes 0/1 sort by name, 2/3 by size and 4/5 by date. Even modes show SORT_MARKER and odd
        // modes REVERTED_SORT_MARKER. SortMode keeps the last applied value.
        SortMode = mode;
        fileViewAdapter.sort(mode);
        fileViewAdapter.resetDisplayList();
        updateSortButtonLabels();
    }
    //---------------------------------------------------------------------
    // Sort by name handling
    public final void onNameSortButtonClicked(View v){

        // Ignored while busy or closing, because the adapter may already be released.
        if(blockUI || IsClosing) return;

        int targetMode;
        int curMode = fileViewAdapter.getSortMode();
        // A second click while mode 0 is active switches to mode 1. Any other mode, including 1,
        // goes back to 0.
        if(curMode == FileSorter.BY_NAME){
            targetMode = FileSorter.BY_REVERTED_NAME;
        } else{
            targetMode = FileSorter.BY_NAME;
        }
        applySort(targetMode);
    }
    //---------------------------------------------------------------------
    // Sort by size handling
    public final void onSizeSortButtonClicked(View v){

        if(blockUI || IsClosing) return;

        int targetMode;
        int curMode = fileViewAdapter.getSortMode();
        // Same toggle as for name, using modes 2 and 3.
        if(curMode == FileSorter.BY_SIZE){
            targetMode = FileSorter.BY_REVERTED_SIZE;
        } else{
            targetMode = FileSorter.BY_SIZE;
        }
        applySort(targetMode);
    }
    //---------------------------------------------------------------------
    // Sort by date handling
    public final void onDateSortButtonClicked(View v){

        if(blockUI || IsClosing) return;

        int targetMode;
        int curMode = fileViewAdapter.getSortMode();
        // Same toggle as for name, using modes 4 and 5.
        if(curMode == FileSorter.BY_DATE){
            targetMode = FileSorter.BY_REVERTED_DATE;
        } else{
            targetMode = FileSorter.BY_DATE;
        }
        applySort(targetMode);
    }

    //------------------------------------------------------------------------
    // Handle home button click - move frontpage of the file browser
    public final void onHomeButtonClicked(View v){
        if(blockUI || IsClosing) return;
        safeMoveTo(homePath);
    }

    // move and update the files list correctly on the UI thread
    public static void safeMoveTo(final String targetFilePath){
        // Stops any running fling before the list is replaced. The update is posted so it runs
        // after the current event has been handled.
        recyclerView.stopScroll();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                fileViewAdapter.updateFilesList(targetFilePath);
            }
        });
    }

    //------------------------------------------------------------------------
    // Quit button handling
    public final void onQuitButtonClicked(View v){
        closeActivity();
    }

    //---------------------------------------------------------------------
    // Utility to update sort button labels based on current sort mode
    private void updateSortButtonLabels(){

        // set default label
        nameSortButton.setText(NAME_SORT_BUTTON_LABEL);
        sizeSortButton.setText(SIZE_SORT_BUTTON_LABEL);
        dateSortButton.setText(DATE_SORT_BUTTON_LABEL);

        // then update to reflect current sort mode
        final int curMode = fileViewAdapter.getSortMode();
        // A mode outside 0 to 5 leaves all three labels without a marker.
        switch(curMode)
        {
            case FileSorter.BY_NAME:
            {
                nameSortButton.append("  " + SORT_MARKER);
                break;
            }
            case FileSorter.BY_REVERTED_NAME:
            {
                nameSortButton.append("  " + REVERTED_SORT_MARKER);
                break;
            }
            case FileSorter.BY_SIZE:
            {
                sizeSortButton.append("  " + SORT_MARKER);
                break;
            }
            case FileSorter.BY_REVERTED_SIZE:
            {
                sizeSortButton.append("  " + REVERTED_SORT_MARKER);
                break;
            }
            case FileSorter.BY_DATE:
            {
                dateSortButton.append("  " + SORT_MARKER);
                break;
            }
            case FileSorter.BY_REVERTED_DATE:
            {
                dateSortButton.append("  " + REVERTED_SORT_MARKER);
                break;
            }
        }
    }

    //---------------------------------------------------------------------
    // Handle back button click
    @Override
    public final void onBackPressed() {

        if(blockUI || IsClosing) {
            return;
        }

        // Overlays close one per back press, in the order popup, rename dialog, delete dialog.
        // Only when none is open does back move up one folder.
        if(isPopupOpened){
            closePopupMenu();
            resetMenuItemColor();
            return;
        }

        if(isFileRenameDialogOpened){
            fileRenameLayout.setVisibility(View.GONE);
            isFileRenameDialogOpened = false;
            resetMenuItemColor();
            return;
        }

        if(isFileDeleteDialogOpened){
            fileDeleteLayout.setVisibility(View.GONE);
            isFileDeleteDialogOpened = false;
            resetMenuItemColor();
            return;
        }

        // At the root folder, or when navigation is off, back does nothing; the activity closes
        // only through closeActivity.
        if(allowNavigation && !FilePathUtil.getRootFolder().equals(FilePath)){
            safeMoveTo(new File(FilePath).getParent());
        }
    }
    //---------------------------------------------------------------------
    // Close this activity and save the list scroll position
    // so that it will be correctly positioned when the list is re-created
    // the next time the file browser is shown
    public final void closeActivity(){

        // ** block until we get the close lock
        UIlock.lock();
        // The lock plus this check make the close run once; a second call returns as soon as it
        // holds the lock.
        if(IsClosing){
            UIlock.unlock();
            return;
        }
        IsClosing = true;

        // Cleared so that the next opening takes these values from its own intent.
        startingFilePath = null;
        recentFileName = null;

        // get list position as quickly as possible
        // before the listview display stops and before this activity is freed
        LastScrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();

        fileViewAdapter = null;
        FileViewAdapter.release();

        recyclerView = null;
        popupMenuLayout = null;
        fileRenameLayout = null;
        fileDeleteLayout = null;

        // release resources of file filter list
        fileExtensionsToShow = null;
        itemsToHide = null;

        // release popup menu related resources
        popupMenuFilePath = null;
        popupMenuFileName = null;
        popupMenuTargetFile = null;
        popupMenuItemView = null;
        touchPosOnTouchListener = null;
        displayMetrics = null;

        isPopupOpened = false;
        isFileRenameDialogOpened = false;
        isFileDeleteDialogOpened = false;

        finish();
        // Disables the closing animation.
        overridePendingTransition(0, 0);

        // Set only after finish has been called, while the lock is still held.
        IsClosed = true;
        UIlock.unlock();
    }
}
