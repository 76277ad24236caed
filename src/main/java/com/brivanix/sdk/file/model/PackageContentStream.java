package com.brivanix.sdk.file.model;

import java.io.FileNotFoundException;

/** Content of a cached package file (SourceCache). */
public class PackageContentStream extends FileContentStream {

	public PackageContentStream(String checksum, String localPath, long lastModified) throws FileNotFoundException {
		// Only localPath is opened. checksum and lastModified do not affect the stream.
		super(localPath);
	}
}
