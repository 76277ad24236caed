/*
 * Collects bytes in a fixed buffer and writes them to the file in one call when the buffer fills,
 * or on flush, seek or close, and then hands that same run to the sink. Ints and longs are written
 * big-endian, and strings in the platform charset with no length before them. The file pointer
 * trails the logical position by the buffered count, so seek must flush first.
 */
package com.brivanix.sdk.file.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Buffered writer over a random-access file; the sink is told of each run of bytes as it reaches the file. */
public class CacheWriter {

	public interface DataSink {
		/**
		 * buff is the writer's own buffer and is refilled after the call returns, so a sink that
		 * keeps the bytes must copy them.
		 */
		void onDataWritten(Object ctx, byte[] buff, int offset, int size);
	}

	private RandomAccessFile file;
	private byte[] buffer;
	private int count;
	private DataSink sink;
	private Object ctx;

	/** Opens the file without truncating it; a bufferSize of 0 takes the default. */
	public CacheWriter(File f, int bufferSize, DataSink sink, Object ctx) throws FileNotFoundException {
		file = new RandomAccessFile(f, "rw");
		buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
		this.sink = sink;
		this.ctx = ctx;
	}

	public void seek(long pos) throws IOException {
		flush();
		file.seek(pos);
	}

	public long getPosition() throws IOException {
		// Buffered bytes count as written: a pointer of 100 with 20 bytes buffered gives 120.
		return file.getFilePointer() + count;
	}

	public void write(byte[] data, int off, int len) throws IOException {
		while (len > 0) {
			// With an 8192-byte buffer, count 8000 and len 500, the first 192 bytes fill the
			// buffer and flush it, and the other 308 start it again.
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(data, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == buffer.length) {
				flush();
			}
		}
	}

	public void writeInt(int v) throws IOException {
		writeBigEndian(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeBigEndian(v, 8);
	}

	private void writeBigEndian(long v, int size) throws IOException {
		byte[] b = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		write(b, 0, size);
	}

	public void writeString(String s) throws IOException {
		byte[] b = s.getBytes();
		write(b, 0, b.length);
	}

	public void flush() throws IOException {
		if (count > 0) {
			file.write(buffer, 0, count);
			if (sink != null) {
				sink.onDataWritten(ctx, buffer, 0, count);
			}
			count = 0;
		}
	}

	public void close() throws IOException {
		try {
			flush();
		} finally {
			file.close();
		}
	}
}
