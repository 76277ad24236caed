/*
 * Reads and writes one entry header, framed as a 4-byte marker, a 4-byte length and that many
 * bytes of UTF-8 JSON, with both ints big-endian as DataInputStream and DataOutputStream use.
 * readFrom logs errors instead of throwing, so a wrong marker, a read failure or bad JSON leaves
 * getJson() null on a fresh object, which is what DirDownloadTask checks. initMembers then copies
 * filename, filelength, fileseq and isdir into fields.
 */
package com.brivanix.sdk.file.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivanix.sdk.common.log.DmLogger;

public class DirFileHeader {
	private JSONObject header = null;
	private String fileName = null;
	private long fileLength = -1;
	private int fileSeq = -1;
	private boolean isDir = false;

	public DirFileHeader(JSONObject header) {
		this.header = header;
		initMembers();
	}

	public DirFileHeader() {
	}

	public void readFrom(InputStream is) {
		DataInputStream dis = new DataInputStream(is);
		try {
			int magic = dis.readInt();
			if (magic == 0x12345678) {
				int length = dis.readInt();
				// a header holds one file's name and numbers: a length out of that range is a broken stream
				if (length < 0 || length > 64 * 1024) {
					throw new IOException("header length " + length);
				}
				int needLen = length;
				byte[] buff = new byte[length];
				int readLen = 0;
				// Loops because one read may return fewer bytes than asked; an early end of stream
				// stops the loop with the rest of the buffer still zero.
				do {
					int rv = dis.read(buff, readLen, needLen - readLen);
					if (rv == -1) {
						break;
					}
					readLen += rv;
				} while (readLen != needLen);
				String s = new String(buff, "UTF-8");
				header = new JSONObject(s);
				initMembers();
			} else {
				DmLogger.error("DmDirFileHeader", magic + " is not magic");
			}
		} catch (IOException ex) {
			DmLogger.debug("DmDirFileHeader", ex.getMessage() + " in fromInputStream()");
		} catch (JSONException ex) {
			DmLogger.debug("DmDirFileHeader", ex.getMessage());
		}
	}

	/**
	 * Fields are read in order, so a missing key, isdir included, logs the error and leaves that
	 * field and every later one at its default.
	 */
	private void initMembers() {
		try {
			this.fileName = header.getString("filename");
			this.fileLength = header.getLong("filelength");
			this.fileSeq = header.getInt("fileseq");
			int dirflag = header.getInt("isdir");
			if (dirflag == 1) {
				this.isDir = true;
			} else {
				this.isDir = false;
			}
		} catch (JSONException ex) {
			DmLogger.debug("DmDirFileHeader", ex.getMessage() + " in initMemeber()");
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		if (header != null) {
			String s = header.toString();
			byte[] data = s.getBytes("UTF-8");
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeInt(0x12345678);
			dos.writeInt(data.length);
			dos.write(data);
		}
	}

	public JSONObject getJson() {
		return this.header;
	}

	public long getFileLength() {
		return this.fileLength;
	}

	public boolean isDir() {
		return this.isDir;
	}
}
