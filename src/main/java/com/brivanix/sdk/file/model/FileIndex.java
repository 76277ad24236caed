package com.brivanix.sdk.file.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Index of a folder being served: every file and directory below the root, in the same sorted order on every scan
 * (the downloader resumes by entry number).
 */
public class FileIndex {

	public static class FileIndexEntry {
		public String path;
		/** Bytes of all earlier files. */
		public long startOffset;
	}

	private List<FileIndexEntry> entries = new ArrayList<FileIndexEntry>();
	private long totalBytes;

	/** Total bytes of the files below dirPath. */
	public static long getDirSize(String requestDev, String dirPath) {
		FileIndex index = new FileIndex();
		index.scan(requestDev, dirPath);
		return index.totalBytes;
	}

	/** Returns the number of entries. */
	public int scan(String userId, String rootDir) {
		entries.clear();
		totalBytes = 0;
		addEntries(new File(rootDir));
		return entries.size();
	}

	private void addEntries(File dir) {
		File[] children = dir.listFiles();
		// An unreadable or non-directory root gives no entries and 0 bytes.
		if (children == null) {
			return;
		}
		// Sorting makes the entry numbers repeat across scans, which resume by entry number
		// depends on.
		Arrays.sort(children);
		for (File child : children) {
			FileIndexEntry entry = new FileIndexEntry();
			entry.path = child.getPath();
			// Running total at this point: files of 10 and 5 bytes, then a directory, give offsets
			// 0, 10 and 15.
			entry.startOffset = totalBytes;
			entries.add(entry);
			if (child.isDirectory()) {
				addEntries(child);
			} else {
				// Only files add bytes. Directories take an offset but no size.
				totalBytes += child.length();
			}
		}
	}

	public FileIndexEntry get(int index) {
		return entries.get(index);
	}

	public void commit() {
	}

	public void rollback() {
	}
}
