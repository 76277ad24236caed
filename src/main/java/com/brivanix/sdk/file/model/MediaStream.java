/*
 * Passes reads through to a FileContentStream and reports the length that stream recorded.
 */
package com.brivanix.sdk.file.model;

import java.io.FilterInputStream;

public class MediaStream extends FilterInputStream {
	private FileContentStream source;

	public MediaStream(FileContentStream source) {
		super(source);
		this.source = source;
	}

	public long getLength() {
		return source.getLength();
	}
}
