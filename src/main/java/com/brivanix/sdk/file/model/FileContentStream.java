/*
 * A FileInputStream that records the file's length once, when it opens, so getLength answers
 * without asking the file system again.
 */
package com.brivanix.sdk.file.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileContentStream extends FileInputStream {
	private long length;

	public FileContentStream(String path) throws FileNotFoundException {
		this(new File(path));
	}

	public FileContentStream(File file) throws FileNotFoundException {
		super(file);
		length = file.length();
	}

	/** Length of the whole file. */
	public long getLength() {
		return length;
	}
}
