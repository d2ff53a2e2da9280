/*
 * One listing entry: file-or-folder flag, name, size from File.length and last-modified time.
 */
package com.solririo.activity;

class FileViewData {
	boolean isFile;
	String name;
	long size;
	long date;

	public FileViewData(boolean isFile, String name, long size, long date) {
		this.isFile = isFile;
		this.name = name;
		this.size = size;
		this.date = date;
	}
}
