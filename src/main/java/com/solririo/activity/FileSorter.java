/*
 * Defines the sort-mode codes and six comparators over FileViewData that the adapter picks by
 * mode. Every comparator puts each folder (isFile false) before each file, whatever the direction.
 * It orders by name, size or date only between two entries of the same kind.
 */
package com.solririo.activity;

import java.util.Comparator;

class FileSorter {
	/**
	 * The six mode values map one-to-one onto the cases of the adapter's applySort switch, and any
	 * other int leaves the list in its current order.
	 */
	public static final int BY_NAME = 0;
	public static final int BY_REVERTED_NAME = 1;
	public static final int BY_SIZE = 2;
	public static final int BY_REVERTED_SIZE = 3;
	public static final int BY_DATE = 4;
	public static final int BY_REVERTED_DATE = 5;

	static class NameSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			// Both entries are files or both are folders. String.compareTo compares UTF-16 code
			// units, so uppercase sorts before lowercase: "Zeta" comes before "alpha".
			if(val1.isFile == val2.isFile)
				return val1.name.compareTo(val2.name);
			else {
				// The entries are of mixed kinds, so the folder always compares lower and folders
				// lead the list.
				return val1.isFile ? 1 : -1;
			}
		}
	}

	static class NameRevertedSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			if(val1.isFile == val2.isFile)
				return -(val1.name.compareTo(val2.name));
			else {
				// Only the same-kind result is negated and the kind rule is kept, so a reversed
				// name sort still lists folders first.
				return val1.isFile ? 1 : -1;
			}
		}
	}

	static class SizeSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			if(val1.isFile == val2.isFile) {
				// Comparing with < and > instead of returning a subtracted long cast to int keeps
				// large size differences from flipping sign.
				if(val1.size < val2.size) {
					return -1;
				} else if(val1.size > val2.size) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return val1.isFile ? 1 : -1;
			}
		}
	}

	static class SizeRevertedSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			if(val1.isFile == val2.isFile) {
				if(val1.size < val2.size) {
					return 1;
				} else if(val1.size > val2.size) {
					return -1;
				} else {
					return 0;
				}
			} else {
				return val1.isFile ? 1 : -1;
			}
		}
	}

	static class DateSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			if(val1.isFile == val2.isFile) {
				if(val1.date < val2.date) {
					return -1;
				} else if(val1.date > val2.date) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return val1.isFile ? 1 : -1;
			}
		}
	}

	static class DateRevertedSorter implements Comparator<FileViewData> {
		public final int compare(FileViewData val1, FileViewData val2) {
			if(val1.isFile == val2.isFile) {
				// A larger date compares lower here, so the most recently modified entries come
				// first within each kind.
				if(val1.date < val2.date) {
					return 1;
				} else if(val1.date > val2.date) {
					return -1;
				} else {
					return 0;
				}
			} else {
				return val1.isFile ? 1 : -1;
			}
		}
	}
}
