/*
 * Feeds a RecyclerView with the entries of one folder and keeps the breadcrumb bar above it in
 * step. updateFilesList(path) saves the scroll position under the old path, sets curFilePath and
 * starts a FileSeeker. In the background and under FileBrowserActivity.UIlock, the FileSeeker
 * refills and sorts fileViewDataList. Its onPostExecute then rebuilds the breadcrumb, copies the
 * list into displayList and restores any saved scroll position. The path, drawables, running task
 * and scroll map are static, so they are shared by every instance: init must run before listing,
 * and release nulls them. blockUI is raised while a listing runs, and the click handlers ignore
 * input while it is set.
 */
package com.solririo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class FileViewAdapter extends RecyclerView.Adapter<FileViewAdapter.FileViewHolder> {
	private static String curFilePath;
	private static Drawable fileDrawable;
	private static Drawable folderDrawable;
	private final LayoutInflater inflater;
	private final Activity activity;
	private static FileSeeker fileSeeker;
	/**
	 * The locale picks the best pattern for a year-to-second skeleton, so field order and
	 * separators follow the default locale when the class loads.
	 */
	private static final String dateFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMddHHmmss");
	/**
	 * One shared formatter, used only by getDateTimeString, which only onBindViewHolder calls.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString);
	/**
	 * The index is the number of times getSizeString divided the size by 1024.
	 */
	private static final String[] sizeUnits = new String[] {"Bytes", "KB", "MB", "GB", "TB"};
	/**
	 * Maps a folder path to the first fully visible row it showed when it was left, so going back
	 * to that folder restores the scroll. sort clears it because row positions change with the
	 * order.
	 */
	private static HashMap<String, Integer> recentScrollPosMap = new HashMap<>();
	private final LinearLayout filePathLinearLayout;
	/**
	 * FileSeeker clears, fills and sorts this list off the UI thread. The view reads it only
	 * through the copy in displayList.
	 */
	private final ArrayList<FileViewData> fileViewDataList = new ArrayList<>();
	/**
	 * What the list shows: a copy of fileViewDataList taken on the UI thread by resetDisplayList,
	 * so a listing that refills fileViewDataList in the background never changes it under the view.
	 */
	private ArrayList<FileViewData> displayList = new ArrayList<>();

	/**
	 * Each breadcrumb TextView's tag holds the full path up to its segment. A click on the segment
	 * of the folder already shown does nothing.
	 */
	private final View.OnClickListener filePathTextOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(FileBrowserActivity.blockUI || FileBrowserActivity.IsClosing) return;
			String filePath = (String)v.getTag();
			boolean isSamePath = curFilePath.equals(filePath);
			if(isSamePath) return;
			FileBrowserActivity.safeMoveTo(filePath);
		}
	};

	/**
	 * Recreates the scroll map that release sets to null. Without this call after a release,
	 * updateFilesList would fail on recentScrollPosMap.put.
	 */
	public static void init(Drawable fileDrawable, Drawable folderDrawable) {
		FileViewAdapter.fileDrawable = fileDrawable;
		FileViewAdapter.folderDrawable = folderDrawable;
		recentScrollPosMap = new HashMap<>();
	}

	/**
	 * Drops the static references so the drawables and the task do not outlive the activity. init
	 * must run again before the next listing.
	 */
	public static void release() {
		FileViewAdapter.fileDrawable = null;
		FileViewAdapter.folderDrawable = null;
		fileSeeker = null;
		curFilePath = null;
		recentScrollPosMap = null;
	}

	private static String getDateTimeString(final long timeMills) {
		final Date d = new Date(timeMills);
		return dateFormatter.format(d);
	}

	/**
	 * Divides by 1024 until the value is below 1024 and counts the steps. For example, 1536
	 * becomes 1.5 after one step and gives "1.5KB", while 500 gives "500Bytes", with no space
	 * before the unit.
	 */
	private static String getSizeString(long size) {
		double doubleSize = size;
		int unitIndex = 0;
		while(doubleSize >= 1024) {
			doubleSize = doubleSize / 1024;
			unitIndex++;
		}
		final DecimalFormat decimalFormat = new DecimalFormat("#,##0.###");
		return decimalFormat.format(doubleSize) + sizeUnits[unitIndex];
	}

	/**
	 * Integer division truncates, so 1023 bytes shows "0KB" and 1536 shows "1KB". Grouping adds
	 * separators: 5,242,880 bytes gives "5,120KB".
	 */
	private static String getSizeInKBString(long size) {
		final DecimalFormat decimalFormat = new DecimalFormat("#,##0");
		return decimalFormat.format(size / 1024) + "KB";
	}

	public static String getCurFilePath() {
		return curFilePath;
	}

	public final void updateFilesList(String filePath) {
		// On Android 11 and later, a path inside a private app folder is swapped for the root
		// folder. If the root is already shown, the method returns before touching the scroll map
		// or starting a listing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && FilePathUtil.isPrivateAppFolder(filePath)) {
			// Private app folders are not browsed; show the root folder instead
			filePath = FilePathUtil.getRootFolder();
			if(filePath.equals(curFilePath)) return;
		}
		// The position is saved under the path being left, which is null on the first call
		// (HashMap accepts a null key). It must be read before curFilePath is replaced.
		recentScrollPosMap.put(curFilePath, ((LinearLayoutManager)FileBrowserActivity.recyclerView.getLayoutManager()) .findFirstCompletelyVisibleItemPosition());
		curFilePath = filePath;
		FileBrowserActivity.FilePath = filePath;
		updateFilesList();
	}

	/**
	 * Re-lists curFilePath. Any running FileSeeker is cancelled with interruption, and AsyncTask
	 * then skips its onPostExecute, so only the newest listing updates the view.
	 */
	public final void updateFilesList() {
		if(fileSeeker != null) {
			fileSeeker.cancel(true);
		}
		fileSeeker = new FileSeeker();
		fileSeeker.execute();
	}

	/**
	 * The context is cast to Activity, so it must be one. Child 0 of the breadcrumb layout is the
	 * Root text, and only when navigation is allowed does it get the click listener and the root
	 * path as its tag.
	 */
	public FileViewAdapter(Context context) {
		this.activity = (Activity)context;
		filePathLinearLayout = activity.findViewById(R.id.filepath_indicator);
		TextView rootFilePathTextView = filePathLinearLayout.findViewById(R.id.rootFilePathText);
		rootFilePathTextView.setText("Root");
		if(FileBrowserActivity.allowNavigation) {
			rootFilePathTextView.setOnClickListener(filePathTextOnClickListener);
			rootFilePathTextView.setTag(FilePathUtil.getRootFolder());
		}
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps child 0 as Root and makes children 1..n one per path segment. With root R and path
	 * R/DCIM/Camera, the relative path "/DCIM/Camera" is trimmed to "DCIM/Camera" and split into
	 * [DCIM, Camera]. That gives 3 views with texts " / DCIM" and " / Camera" and tags R/DCIM and
	 * R/DCIM/Camera.
	 */
	private final void updateFilePathTextViews(String filePath) {
		String rootFilePath = FilePathUtil.getRootFolder();
		if(filePath.equals(rootFilePath)) {
			// Remove all items except the Root text
			for(int removeCount = filePathLinearLayout.getChildCount() - 1, i = 0; i < removeCount; i++) {
				// Index 1 is removed each time because the later children shift down after each
				// removal.
				filePathLinearLayout.removeViewAt(1);
			}
			return;
		}
		// This assumes filePath starts with the root path, whose characters the substring drops.
		String relativeFilePath = filePath.substring(rootFilePath.length(), filePath.length());
		relativeFilePath = relativeFilePath.replace(File.separator, "/");
		// Separators are normalised and leading slashes stripped so split gives no empty first
		// segment.
		relativeFilePath = relativeFilePath.replaceFirst("^/+", "");
		String[] paths = relativeFilePath.split("/");
		int viewCount = paths.length + 1;
		int existingViewCount = filePathLinearLayout.getChildCount();
		// Existing TextViews are reused, and only the shortfall is created. New ones get the click
		// listener only when navigation is allowed.
		if(viewCount > existingViewCount) {
			int addCount = viewCount - existingViewCount;
			for(int i = 0; i < addCount; i++) {
				TextView lastTextView = new TextView(activity);
				if(FileBrowserActivity.allowNavigation) {
					lastTextView.setOnClickListener(filePathTextOnClickListener);
				}
				lastTextView.setGravity(Gravity.CENTER);
				lastTextView.setTextColor(Color.WHITE);
				lastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				lastTextView.setMinLines(1);
				lastTextView.setMaxLines(1);
				lastTextView.setLines(1);
				lastTextView.setEllipsize(TextUtils.TruncateAt.END);
				filePathLinearLayout.addView(lastTextView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			}
		} else if(viewCount < existingViewCount) {
			int removeCount = existingViewCount - viewCount;
			for(int i = 0; i < removeCount; i++) {
				// The first surplus child sits at index viewCount, and each removal shifts the
				// next one into that slot.
				filePathLinearLayout.removeViewAt(viewCount);
			}
		}
		for(int i = 0, length = paths.length; i < length; i++) {
			TextView lastTextView = (TextView)filePathLinearLayout.getChildAt(i + 1);
			lastTextView.setText(" / " + paths[i]);
			// The path accumulates one segment per step, so each view's tag is the full path up to
			// its own segment.
			rootFilePath = rootFilePath + File.separator + paths[i];
			if(FileBrowserActivity.allowNavigation) {
				lastTextView.setTag(rootFilePath);
			}
		}
	}

	@Override
	public final FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.file_browser_list_item, parent, false);
		return new FileViewHolder(view);
	}

	@Override
	public final void onBindViewHolder(FileViewHolder holder, int position) {
		// Binds from displayList, never from fileViewDataList, which a background listing may be
		// rewriting.
		final FileViewData data = displayList.get(position);
		// Holders are recycled, so the colour is reset on every bind. Otherwise the magenta of a
		// recent file would stick to other rows.
		holder.fileName.setTextColor(Color.BLACK);
		if(data.isFile) {
			holder.fileItemIcon.setImageDrawable(fileDrawable);
			holder.fileSize.setText(getSizeInKBString(data.size));
			if(FileBrowserActivity.isRecentFileName(data.name)) {
				holder.fileName.setTextColor(Color.MAGENTA);
			}
		} else {
			holder.fileItemIcon.setImageDrawable(folderDrawable);
			// Folders show no size.
			holder.fileSize.setText("");
		}
		holder.fileName.setText(data.name);
		holder.fileDate.setText(getDateTimeString(data.date));
	}

	@Override
	public final int getItemCount() {
		return displayList.size();
	}

	/**
	 * Holds the four row views. Its click handlers look up the entry through the activity's
	 * adapter and the holder's current position.
	 */
	static class FileViewHolder extends RecyclerView.ViewHolder {
		ImageView fileItemIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileDate;
		public FileViewHolder(View itemView) {
			super(itemView);
			fileItemIcon = itemView.findViewById(R.id.fileItemIcon);
			fileName = itemView.findViewById(R.id.fileName);
			fileSize = itemView.findViewById(R.id.fileSize);
			fileDate = itemView.findViewById(R.id.fileDate);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(FileBrowserActivity.blockUI) return;
					if(FileBrowserActivity.IsClosing) return;
					int pos = getAbsoluteAdapterPosition();
					// NO_POSITION is returned while the row is not bound to a current adapter
					// position, and such clicks are ignored.
					if(pos == RecyclerView.NO_POSITION) return;
					FileViewAdapter fileViewAdapter = FileBrowserActivity.getFileViewAdapter();
					FileViewData fileViewData = fileViewAdapter.getItem(pos);
					if(fileViewData.isFile) {
						v.setBackgroundColor(Color.YELLOW);
						FileBrowserActivity.SelectedFileName = fileViewData.name;
						// The chosen name and IsSelected are set before closeActivity, so they are
						// in place when the activity finishes.
						FileBrowserActivity.IsSelected = true;
						((FileBrowserActivity)v.getContext()).closeActivity();
					} else if(FileBrowserActivity.allowNavigation) {
						// The child path is curFilePath plus separator plus the folder name, and
						// it goes through the private-folder check in updateFilesList.
						fileViewAdapter.updateFilesList(FileViewAdapter.getCurFilePath() + File.separator + fileViewData.name);
					}
				}
			});
			if(FileBrowserActivity.usePopupMenu) {
				itemView.setOnTouchListener(FileBrowserActivity.touchPosOnTouchListener);
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(FileBrowserActivity.blockUI) return true;
						int pos = getAbsoluteAdapterPosition();
						if(pos == RecyclerView.NO_POSITION) return true;
						FileViewData fileViewData = FileBrowserActivity.getFileViewAdapter().getItem(pos);
						if(fileViewData.isFile) {
							FileBrowserActivity.openPopupMenu(FileViewAdapter.getCurFilePath(), fileViewData.name, itemView);
						}
						// Returning true consumes the long press even when it is ignored, so the
						// click listener does not also fire.
						return true;
					}
				});
			}
		}
	}

	/**
	 * onPreExecute runs on the UI thread and raises blockUI before the background work.
	 * doInBackground rebuilds and sorts the backing list, and onPostExecute publishes it.
	 */
	class FileSeeker extends AsyncTask<Void, Void, Void> {
		@Override
		protected final void onPreExecute() {
			FileBrowserActivity.blockUI = true;
		}

		@Override
		protected final Void doInBackground(Void... voids) {
			// The lock is held for the whole listing, and each return in doInBackground unlocks it
			// first: the three cancellation exits and the normal end.
			FileBrowserActivity.UIlock.lock();
			// Clearing here does not empty the screen, because the view keeps showing the old
			// displayList until onPostExecute copies the new one.
			clearItems();
			final File f = new File(curFilePath);
			File[] files = f.listFiles();
			// listFiles returns null when the path is not a readable directory, and that case
			// lists as empty.
			if(files == null) files = new File[0];
			// On Android 11 and later at the root, the first entry named exactly "Android" is
			// skipped. The flag then turns off, so at most one entry is dropped.
			boolean checkForAndroidFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && curFilePath.equals(FilePathUtil.getRootFolder());
			for(File file : files) {
				if(this.isCancelled()) {
					FileBrowserActivity.UIlock.unlock();
					return null;
				}
				if(FileBrowserActivity.itemsToHide != null) {
					// Hiding matches a suffix of the lowercased full path, so an entry in
					// itemsToHide that contains uppercase letters can never match.
					final String newFilePath = (curFilePath + File.separator + file.getName()).toLowerCase();
					boolean validFile = true;
					for(String str : FileBrowserActivity.itemsToHide) {
						if(newFilePath.endsWith(str)) {
							validFile = false;
							break;
						}
					}
					if(!validFile) continue;
				}
				if(file.isFile()) {
					// A file is kept only if its lowercased name ends with one of
					// fileExtensionsToShow, and the first match adds it once.
					final String fileName = file.getName().toLowerCase();
					for(String fileExtension : FileBrowserActivity.fileExtensionsToShow) {
						if(this.isCancelled()) {
							FileBrowserActivity.UIlock.unlock();
							return null;
						}
						if(fileName.endsWith(fileExtension)) {
							FileViewAdapter.this.addItem(true, file.getName(), file.length(), file.lastModified());
							break;
						}
					}
				} else if(FileBrowserActivity.showFolders) {
					if(checkForAndroidFolder && file.getName().equals("Android")) {
						checkForAndroidFolder = false;
					} else {
						addItem(false, file.getName(), file.length(), file.lastModified());
					}
				}
			}
			// A last cancellation check before sorting, so a cancelled task returns without
			// sorting the backing list.
			if(this.isCancelled()) {
				FileBrowserActivity.UIlock.unlock();
				return null;
			}
			// Sorting here, under the lock and off the UI thread, means onPostExecute only has to
			// copy the list.
			applySort();
			FileBrowserActivity.UIlock.unlock();
			return null;
		}

		@Override
		protected final void onPostExecute(Void aVoid) {
			// Nothing is updated once the activity is closing.
			if(FileBrowserActivity.IsClosing) return;
			updateFilePathTextViews(curFilePath);
			fileSeeker = null;
			resetDisplayList();
			// A folder visited for the first time, or after a sort cleared the map, has no saved
			// entry and keeps its current scroll.
			Integer restorePos = recentScrollPosMap.get(curFilePath);
			if(restorePos != null) {
				((LinearLayoutManager)FileBrowserActivity.recyclerView.getLayoutManager()).scrollToPositionWithOffset(restorePos.intValue(), 0);
			}
			FileBrowserActivity.blockUI = false;
		}

		@Override
		protected final void onCancelled(Void aVoid) {
			fileSeeker = null;
		}
	}

	public final void addItem(boolean isFile, String name, long size, long date) {
		fileViewDataList.add(new FileViewData(isFile, name, size, date));
	}

	/**
	 * Like addItem and clearItems, this changes only the backing list. The view sees the change
	 * only after resetDisplayList.
	 */
	public final void removeItem(int index) {
		fileViewDataList.remove(index);
	}

	public final void clearItems() {
		fileViewDataList.clear();
	}

	/**
	 * Positions are indexed into displayList, the list the RecyclerView is showing.
	 */
	public final FileViewData getItem(int index) {
		return displayList.get(index);
	}

	/**
	 * Takes a fresh copy on the calling thread and rebinds all rows. It must run on the UI thread,
	 * as onPostExecute does.
	 */
	public final void resetDisplayList() {
		displayList = new ArrayList<>(fileViewDataList);
		this.notifyDataSetChanged();
	}

	private final FileSorter.NameSorter nameSorter = new FileSorter.NameSorter();
	private final FileSorter.NameRevertedSorter nameRevertedSorter = new FileSorter.NameRevertedSorter();
	private final FileSorter.SizeSorter sizeSorter = new FileSorter.SizeSorter();
	private final FileSorter.SizeRevertedSorter sizeRevertedSorter = new FileSorter.SizeRevertedSorter();
	private final FileSorter.DateSorter dateSorter = new FileSorter.DateSorter();
	private final FileSorter.DateRevertedSorter dateRevertedSorter = new FileSorter.DateRevertedSorter();
	/**
	 * Listings start sorted by name with folders first.
	 */
	private int curSortMode = FileSorter.BY_NAME;

	/**
	 * Sorts only the backing list, and the shown order changes only when resetDisplayList runs
	 * afterwards.
	 */
	public final void sort(int mode) {
		recentScrollPosMap.clear();
		curSortMode = mode;
		applySort();
	}

	public final int getSortMode() {
		return curSortMode;
	}

	private final void sortByName(boolean isRevertedSort) {
		if(isRevertedSort) {
			Collections.sort(fileViewDataList, nameRevertedSorter);
		} else {
			Collections.sort(fileViewDataList, nameSorter);
		}
	}

	private final void sortBySize(boolean isRevertedSort) {
		if(isRevertedSort) {
			Collections.sort(fileViewDataList, sizeRevertedSorter);
		} else {
			Collections.sort(fileViewDataList, sizeSorter);
		}
	}

	private final void sortByDate(boolean isRevertedSort) {
		if(isRevertedSort) {
			Collections.sort(fileViewDataList, dateRevertedSorter);
		} else {
			Collections.sort(fileViewDataList, dateSorter);
		}
	}

	/**
	 * The switch has no default, so an unknown mode leaves the list in its current order.
	 */
	private final void applySort() {
		switch(curSortMode) {
			case FileSorter.BY_NAME -> sortByName(false);
			case FileSorter.BY_REVERTED_NAME -> sortByName(true);
			case FileSorter.BY_SIZE -> sortBySize(false);
			case FileSorter.BY_REVERTED_SIZE -> sortBySize(true);
			case FileSorter.BY_DATE -> sortByDate(false);
			case FileSorter.BY_REVERTED_DATE -> sortByDate(true);
		}
	}
}
