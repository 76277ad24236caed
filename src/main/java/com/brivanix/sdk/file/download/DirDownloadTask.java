/*
 * Downloads a whole directory over one HTTP GET per attempt, where the response body is a sequence
 * of framed JSON headers, each followed by that entry's bytes, and an entry with dirend 1 marks
 * the end. run restores progress from DownloadInfo and prepares the target folder, then loops
 * through sendRequest, checkStatusCode, readUploaderVersion and readDirectoryEntries, retrying
 * some failures. readDirectoryEntries only ever ends by throwing a DownloadException, success
 * included as code 0, and that code becomes the task status. Per-entry and total byte counts live
 * in TaskState, advance in onDataWritten and reach the callback through reportProgress and
 * reportFinalStatus.
 */
package com.brivanix.sdk.file.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.file.model.CacheWriter;
import com.brivanix.sdk.file.model.NetworkUtil;
import com.brivanix.sdk.common.transfer.DmTransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class DirDownloadTask extends DownloadThread {
	/**
	 * State of the entry being transferred: fileSeq and currentBytes are what the next request
	 * resumes from, and totalBytes comes from the entry header. After each finished entry, a fresh
	 * FileState with fileSeq + 1 replaces it.
	 */
	private class FileState {
		public boolean isDir = false;
		public String fileName;
		public int fileSeq;
		public long totalBytes;
		public long currentBytes;
		public CacheWriter fileWriter;
	}

	/**
	 * State for one run: currentBytes is the running total for the whole task, and sessionBytes
	 * counts only bytes written in this run, for the traffic statistics. startTime gives the
	 * elapse value and lastReportTime throttles progress reports.
	 */
	private class TaskState {
		public int sessionBytes = 0;
		public long currentBytes;
		public FileState currentFile;
		public int status;
		public String url;
		public long startTime = 0;
		public long lastReportTime = 0;
	}

	/**
	 * Carries the status code that updateErrorStatus copies into taskState.status; code 0 is
	 * thrown on a normal directory end, so it is also how a finished download leaves
	 * readDirectoryEntries.
	 */
	private class DownloadException extends Throwable {
		public int errorCode = 0;

		public DownloadException(String msg, int code) {
			super(msg);
			errorCode = code;
		}
	}

	/**
	 * Number of attempts allowed after the first for statuses 4, 5 and 6; retryCount is set back
	 * to 0 whenever a file completes, so the limit counts failures since the last completed file.
	 */
	private final int maxRetries = 3;
	private int retryCount;
	/**
	 * Time in milliseconds before which the next retry must not start; it is set to the failure
	 * time plus 2000.
	 */
	private long retryTime;
	protected TaskState taskState;
	private final int bufferMode = 2;
	/**
	 * Taken from the uploader_version response header, and 1 when the header is absent; only the
	 * value 2 makes run read the entry stream.
	 */
	private int uploaderVersion;

	public DirDownloadTask(Context context, DownloadInfo info, DownloadCallback callback) {
		super(context, info, callback);
	}

	@Override
	public void run() {
		taskState = new TaskState();
		// Balanced by changeTaskCount(-1) in the outer finally, which also runs when anything
		// below throws.
		AppConfig.changeTaskCount(1);
		Thread.currentThread().setName("DmDirDownloadThread");
		DmLogger.verbose("DmDirDownloadThread", "run!");
		callback.onTaskChanged(info);
		info.sendStatusBroadcast(0);
		if (NetworkUtil.shouldLowerPriority()) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		} else {
			Process.setThreadPriority(5);
		}
		PowerManager.WakeLock wakeLock = null;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		try {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DmDirDownloadThread");
			wakeLock.acquire();

			// Resume values: a stored currentBytes of -1 counts as nothing downloaded.
			taskState.status = info.status;
			taskState.currentBytes = info.currentBytes;
			if (taskState.currentBytes == -1) {
				taskState.currentBytes = 0;
			}
			taskState.startTime = System.currentTimeMillis();
			taskState.lastReportTime = taskState.startTime;

			String url = NetworkUtil.convertZapyaUrl(info.url);
			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "request url = " + url);
			}
			// The stored fileseq has one leading character before the number, matching the "|" +
			// fileSeq form written by reportFinalStatus; for example, "|7" gives 7.
			int fileSeq = Integer.parseInt(info.fileSeq.substring(1));
			FileState currentFile = new FileState();
			currentFile.fileSeq = fileSeq;
			currentFile.currentBytes = info.fileSeqCurrentBytes;
			currentFile.totalBytes = info.fileSeqTotalBytes;
			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "fileseq = " + currentFile.fileSeq);
				DmLogger.debug("DmDirDownloadThread", "currentBytes = " + currentFile.currentBytes);
				DmLogger.debug("DmDirDownloadThread", "totalBytes = " + currentFile.totalBytes);
			}
			taskState.currentFile = currentFile;
			taskState.url = url;

			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "task restored");
				DmLogger.debug("DmDirDownloadThread", "localName = " + info.path);
			}
			// A missing folder is created, and an existing folder with saved progress is resumed
			// in place. An existing folder with nothing downloaded gets a fresh name from
			// uniquePath, which is reported through onValuesUpdate so the stored path follows it.
			File dir = new File(info.path);
			if (!dir.exists()) {
				dir.mkdirs();
			} else if (taskState.currentBytes == 0) {
				// directory already exists and nothing was downloaded yet: use a new name
				info.path = uniquePath(info.path);
				if (AppConfig.DEBUG) {
					DmLogger.debug("DmDirDownloadThread", "new local name = " + info.path);
				}
				File newDir = new File(info.path);
				newDir.mkdirs();
				ContentValues values = new ContentValues();
				values.put("path", info.path);
				callback.onValuesUpdate(info, values);
			}

			// Runs the first attempt with retryCount 0 and retries while it is 1 to 3; for
			// example, a fourth retryable failure in a row raises it to 4, and the catch block
			// breaks out.
			while ((retryCount == 0) || (retryCount > 0 && retryCount <= maxRetries)) {
				long now = System.currentTimeMillis();
				// During a retry delay, the loop polls every 50 ms until retryTime has passed; an
				// interrupt skips the rest of the wait.
				if (retryCount > 0 && now - retryTime < 0) {
					try {
						Thread.sleep(50);
						continue;
					} catch (InterruptedException ex) {
						DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					}
				}
				HttpRequester client = createHttpClient();
				HttpResponseWrapper res = null;
				try {
					res = sendRequest(taskState.url, taskState.currentFile, client);

					checkStatusCode(taskState.currentFile, res);
					readUploaderVersion(taskState.currentFile, res);

					// readfilelist && download begin
					if (uploaderVersion == 2) {
						readDirectoryEntries(res);
					}

				} catch (DownloadException ex) {
					// updateErrorStatus may turn the code into 12, 7 or 20 from the app's control
					// state, so only failures still carrying 4, 5 or 6 are retried, and status 0
					// ends the loop as a completed download.
					DmLogger.error("DmDirDownloadThread", ex.toString());
					updateErrorStatus(ex);

					if (taskState.status == 0) {
						break;
					}
					if (taskState.status == 6
							|| taskState.status == 4
							|| taskState.status == 5) {
						retryCount++;
						if (retryCount <= maxRetries) {
							DmLogger.error("DmDirDownloadThread", "retry download " + retryCount);
							// wait a short delay before retrying
							retryTime = System.currentTimeMillis();
							retryTime += 2000;
							continue;
						}
					}
					break;
				} finally {
					// Runs after every attempt, so the response and any writer left open by an
					// interrupted entry are closed before a retry opens new ones.
					if (res != null) {
						res.close();
					}
					if (taskState.currentFile.fileWriter != null) {
						try {
							taskState.currentFile.fileWriter.close();
						} catch (IOException ex) {
							DmLogger.debug("DmDirDownloadThread", ex.getMessage());
						}
					}
				}
				// Reached only when no exception left the attempt, which happens when
				// uploaderVersion is not 2; with no retry pending, the loop stops here.
				if (retryCount == 0) {
					break;
				}
			}
			reportFinalStatus();

			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "update database = " + taskState.status);
			}
			// Traffic is recorded only when bytes were written in this run, and only for network
			// types 1, 2 and 3, each in its own argument position of trafficInc.
			if (taskState.sessionBytes != 0) {
				int networkType = info.resolveNetworkType();
				if (networkType == 1) {
					DmTransferManager.trafficInc(context, 0, 0, 0, taskState.sessionBytes, 0, 0);
				} else if (networkType == 2) {
					DmTransferManager.trafficInc(context, 0, taskState.sessionBytes, 0, 0, 0, 0);
				} else if (networkType == 3) {
					DmTransferManager.trafficInc(context, 0, 0, 0, 0, 0, taskState.sessionBytes);
				}
			}
		} finally {
			// Released on every exit path, so a failed run cannot keep holding the partial wake
			// lock.
			if (wakeLock != null) {
				wakeLock.release();
			}
			AppConfig.changeTaskCount(-1);
			info.sendStatusBroadcast(1);
			info.running = false;
		}
	}

	/**
	 * Returns path unchanged if nothing exists there; otherwise it inserts -1, -2, ... before the
	 * extension until a free name is found, so /x/pic.jpg becomes /x/pic-1.jpg. A dot counts as an
	 * extension only after the first character of the last name, so /a.b/photos gives
	 * /a.b/photos-1 and /x/.cfg gives /x/.cfg-1.
	 */
	private String uniquePath(String path) {
		File file = new File(path);
		if (file.exists()) {
			int num = 1;
			int idx = path.lastIndexOf(".");
			String name = path;
			String extension = "";
			if (idx > path.lastIndexOf(File.separatorChar) + 1) {
				extension = path.substring(idx);
				name = path.substring(0, idx);
			}
			while (true) {
				String n = name + "-" + (num++) + extension;
				file = new File(n);
				if (!file.exists()) {
					return n;
				}
			}
		}
		return path;
	}

	/*
	 * infofile begin
	 */
	private void readDirectoryEntries(HttpResponseWrapper res) throws DownloadException {
		InputStream in = null;
		int fileSeq = taskState.currentFile.fileSeq;
		try {
			in = res.openContent();
		} catch (IllegalStateException ex) {
			DmLogger.debug("DmDirDownloadThread", ex.getMessage());
			throw new DownloadException("error when getContent()", 4);
		} catch (IOException ex) {
			DmLogger.debug("DmDirDownloadThread", ex.getMessage());
			throw new DownloadException("error when getContent()", 4);
		}

		// Each pass reads one entry header. Directory entries and empty entries advance without
		// reading data, while file entries read exactly their length; only a thrown
		// DownloadException leaves the loop.
		for (; true;) {
			DirFileHeader fileItem = new DirFileHeader();
			fileItem.readFrom(in);

			JSONObject jsObj = fileItem.getJson();
			// A null JSON means readFrom hit a wrong marker, a read error or bad JSON; this is
			// handled as a retryable code 4.
			if (jsObj == null) {
				try {
					in.close();
				} catch (IOException ex) {
					DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				}
				throw new DownloadException("parse file header error", 4);
			}

			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "fileitem = " + jsObj.toString());
			}

			// check if no more entry
			if (jsObj.has("dirend")) {
				// A dirend value that is not an int is logged and treated as 0, so the entry is
				// then parsed as a normal file.
				int endflag = 0;
				try {
					endflag = jsObj.getInt("dirend");
				} catch (JSONException ex) {
					DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				}
				if (endflag == 1) {
					try {
						in.close();
					} catch (IOException ex) {
						DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					}
					throw new DownloadException("Directory End", 0);
				}
			}
			// json parse
			try {
				taskState.currentFile.fileName = jsObj.getString("filename");
				taskState.currentFile.totalBytes = jsObj.getLong("filelength");
				taskState.currentFile.fileSeq = jsObj.getInt("fileseq");
				fileSeq = taskState.currentFile.fileSeq;
				// isdir is optional; without it, the fresh FileState keeps isDir false.
				if (jsObj.has("isdir")) {
					int dirflag = jsObj.getInt("isdir");
					if (dirflag == 1) {
						taskState.currentFile.isDir = true;
					} else {
						taskState.currentFile.isDir = false;
					}
				}
			} catch (JSONException ex) {
				DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				throw new DownloadException(ex.toString(), 4);
			}
			// filename parse
			File file;
			File downloadFile;
			// The part up to and including the first "/" is dropped, so "photos/2020/a.jpg" is
			// stored as info.path/2020/a.jpg. Data first goes to the same name plus ".dm" until
			// the entry is complete.
			int idx = taskState.currentFile.fileName.indexOf("/");
			String tmpName = taskState.currentFile.fileName.substring(idx + 1);
			String fn = info.path + File.separator + tmpName;
			String downloadFileName = fn + ".dm";
			try {
				// Canonical paths are compared, so names with ".." or links that resolve outside
				// info.path are rejected with code 4. The separator suffix keeps a sibling folder
				// such as info.path + "x" from matching.
				if (!new File(fn).getCanonicalPath().startsWith(new File(info.path).getCanonicalPath() + File.separator)) {
					throw new DownloadException("file name out of the download folder: " + tmpName, 4);
				}
			} catch (IOException ex) {
				throw new DownloadException(ex.toString(), 3);
			}
			// A directory entry carries no data in the stream, so after creating it, the next
			// entry is expected with fileSeq + 1.
			if (taskState.currentFile.isDir) {
				file = new File(fn);
				file.mkdirs();
				fileSeq = taskState.currentFile.fileSeq;
				FileState currentFile = new FileState();
				currentFile.totalBytes = 0;
				currentFile.currentBytes = 0;
				currentFile.fileSeq = fileSeq + 1;
				taskState.currentFile = currentFile;
				continue;
			} else {
				file = new File(fn);
				downloadFile = new File(downloadFileName);
			}

			// file parent mkdirs
			File parentDir = file.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			// A zero-length file has no data to read, so it is created empty under its final name
			// without a ".dm" step.
			if (taskState.currentFile.totalBytes == 0) {
				try {
					new FileWriter(fn).close();
				} catch (IOException ex) {
					DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				}
				fileSeq = taskState.currentFile.fileSeq;
				FileState currentFile = new FileState();
				currentFile.totalBytes = 0;
				currentFile.currentBytes = 0;
				currentFile.fileSeq = fileSeq + 1;
				taskState.currentFile = currentFile;
				continue;
			}
			try {
				// The writer starts at currentFile.currentBytes, which is nonzero only for an
				// entry resumed from saved progress and matches the Range header sent for it. The
				// TaskState passed here is the type onDataWritten casts its obj argument to.
				taskState.currentFile.fileWriter = new CacheWriter(downloadFile, 131072, this, taskState);
				taskState.currentFile.fileWriter.seek(taskState.currentFile.currentBytes);
			} catch (FileNotFoundException ex) {
				DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				throw new DownloadException(ex.toString(), 3);
			} catch (IOException ex) {
				DmLogger.debug("DmDirDownloadThread", ex.getMessage());
				throw new DownloadException(ex.toString(), 3);
			}

			int readBytes;
			long currentFileReadBytes = 0;
			byte[] buff = new byte[128 * 1024];
			while (true) {
				// check control flags
				checkControlFlags();
				// State 2 holds the transfer, polling every 100 ms; checkControlFlags still lets a
				// stop, pause or cancel end the wait.
				while (info.state == 2) {
					try {
						Thread.sleep(100);
						checkControlFlags();
					} catch (InterruptedException ex) {
						DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					}
				}

				// Reads are capped at what remains of this entry, so the next header is not
				// consumed as file data. For example, a 307200-byte entry read with the
				// 131072-byte buffer asks for 131072, then 131072, then 45056 bytes.
				int needToRead = 0;
				if (currentFileReadBytes + buff.length < taskState.currentFile.totalBytes) {
					needToRead = buff.length;
				} else {
					needToRead = (int) (taskState.currentFile.totalBytes - currentFileReadBytes);
				}

				try {
					readBytes = in.read(buff, 0, needToRead);
				} catch (Exception ex) {
					DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					throw new DownloadException(ex.toString(), 4);
				}
				// End of stream before the entry is complete is a code 4 failure, so the download
				// is retried.
				if (readBytes == -1) {
					throw new DownloadException("end error when read data from network", 4);
				}
				currentFileReadBytes += readBytes;
				try {
					taskState.currentFile.fileWriter.write(buff, 0, readBytes);
					taskState.currentFile.fileWriter.flush();
				} catch (IOException ex) {
					DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					throw new DownloadException(ex.toString(), 3);
				}

				// Once the whole entry is written, the ".dm" file takes its final name, and
				// retryCount returns to 0 because a file was completed.
				if (currentFileReadBytes >= taskState.currentFile.totalBytes) {
					try {
						taskState.currentFile.fileWriter.close();
					} catch (IOException ex) {
						DmLogger.debug("DmDirDownloadThread", ex.getMessage());
					}
					downloadFile.renameTo(file);
					this.retryCount = 0;

					fileSeq = taskState.currentFile.fileSeq;
					FileState currentFile = new FileState();
					currentFile.totalBytes = 0;
					currentFile.currentBytes = 0;
					currentFile.fileSeq = fileSeq + 1;
					taskState.currentFile = currentFile;
					break;
				} else {
					// check control flags
					checkControlFlags();
					while (info.state == 2) {
						try {
							Thread.sleep(100);
							checkControlFlags();
						} catch (InterruptedException ex) {
							DmLogger.debug("DmDirDownloadThread", ex.getMessage());
						}
					}
				}
			}// end read
		}
	}

	/**
	 * The exception code is kept unless the app changed info.state: state 5 gives 12, 1 gives 7
	 * and 4 gives 20. For tasks that test device reachability, an unreachable device also gives
	 * 12.
	 */
	private void updateErrorStatus(DownloadException ex) {
		taskState.status = ex.errorCode;
		if (info.state == 5) {
			taskState.status = 12;
		} else if (info.state == 1) {
			taskState.status = 7;
		} else if (info.state == 4) {
			taskState.status = 20;
		} else if (info.isZapya() && !NetworkUtil.isDeviceReachable(info.device)) {
			taskState.status = 12;
		}
	}

	/**
	 * A cancel (20) only reports the status, with no values. Every other status persists the
	 * totals and the current entry's fileseq in the "|N" form that run parses back, so a later run
	 * resumes at that entry.
	 */
	private void reportFinalStatus() {
		if (taskState.status == 20) {// cancelled
			info.status = taskState.status;
			callback.onStatusUpdate(info, info.status, null);
		} else {
			ContentValues values = new ContentValues();
			values.put("status", taskState.status);
			values.put("currentbytes", taskState.currentBytes);
			values.put("lastmod", System.currentTimeMillis());

			if (taskState.status == 0) {
				File downloadFile = new File(info.path);
				if (AppConfig.DEBUG) {
					DmLogger.debug("DmDirDownloadThread", info.path + " " + downloadFile.length());
				}
			}
			values.put("fileseq", "|" + taskState.currentFile.fileSeq);
			values.put("fileseq_totalbytes", taskState.currentFile.totalBytes);
			values.put("fileseq_currentbytes", taskState.currentFile.currentBytes);
			info.status = taskState.status;
			callback.onStatusUpdate(info, info.status, values);
		}
	}

	/**
	 * Progress goes out at most once per 1500 ms, however often data is written.
	 */
	private void reportProgress() {
		long now = System.currentTimeMillis();
		if (now - taskState.lastReportTime > 1500) {
			ContentValues values = buildProgressValues();
			callback.onValuesUpdate(info, values);
			taskState.lastReportTime = now;
		}
	}

	/**
	 * Also refreshes info.elapse as the milliseconds since this run started.
	 */
	private ContentValues buildProgressValues() {
		ContentValues values = new ContentValues();
		values.put("currentbytes", taskState.currentBytes);
		info.elapse = (System.currentTimeMillis() - taskState.startTime);
		values.put("elapse", info.elapse);
		values.put("fileseq", "|" + taskState.currentFile.fileSeq);
		values.put("fileseq_totalbytes", taskState.currentFile.totalBytes);
		values.put("fileseq_currentbytes", taskState.currentFile.currentBytes);
		values.put("status", DmTransferManager.STATUS_RUNNING);
		return values;
	}

	/**
	 * The fileseq header names the entry to start from, and Range is added only when that entry
	 * was partly written. ClientProtocolException maps to 6 and other I/O failures map to 5; both
	 * are retryable.
	 */
	private HttpResponseWrapper sendRequest(String url, FileState fileState, HttpRequester httpClient) throws DownloadException {
		HttpGet request = new HttpGet(url);
		if (AppConfig.DEBUG) {
			DmLogger.debug("DmDirDownloadThread", "GET " + url);
		}
		info.request = request;

		request.addHeader("fileseq", String.valueOf(fileState.fileSeq));
		request.addHeader("downloader_version", String.valueOf(2));
		if (fileState.currentBytes > 0) {
			request.setHeader("Range", "bytes=" + fileState.currentBytes + "-");
		}
		if (info.isZapya()) {
			request.setHeader("User-Agent", NetworkUtil.getUserAgent());
		} else {
			request.setHeader("User-Agent", "ZapyaDownloadManager");
		}
		try {
			HttpResponseWrapper response = httpClient.execute(request);
			DmLogger.debug("DmDirDownloadThread", "sendRequest() ok");
			return response;
		} catch (ClientProtocolException ex) {
			throw new DownloadException(ex.toString(), 6);
		} catch (IOException ex) {
			throw new DownloadException("error when send request", 5);
		}
	}

	private void checkStatusCode(FileState fileState, HttpResponseWrapper response) throws DownloadException {
		int statusCode = response.getStatusCode();
		if (AppConfig.DEBUG) {
			DmLogger.debug("DmDirDownloadThread", "response status code = " + statusCode);
		}
		// Any status of 300 or above, redirects included, is a retryable code 5.
		if (statusCode >= 300) {
			throw new DownloadException("Response Status Code is " + statusCode, 5);
		}
	}

	private void readUploaderVersion(FileState fileState, HttpResponseWrapper response) throws DownloadException {
		// find uploader version from response
		Header uploaderVer = response.getHeader("uploader_version");
		if (uploaderVer == null) {
			uploaderVersion = 1;
		} else {
			// Whitespace is stripped before parsing, so " 2 " gives 2.
			uploaderVersion = Integer.parseInt(uploaderVer.getValue().replaceAll("\\s", ""));
			if (AppConfig.DEBUG) {
				DmLogger.debug("DmDirDownloadThread", "uploaderVersion = " + uploaderVersion);
			}
		}
	}

	/**
	 * Turns the app's control state into an exception that unwinds the transfer: 5 stops, 1 pauses
	 * and 4 cancels, while other states return normally.
	 */
	private void checkControlFlags() throws DownloadException {
		if (info.state == 5) {
			throw new DownloadException("Stop by App", 6);
		} else if (info.state == 1) {
			throw new DownloadException("Pause by App", 7);
		} else if (info.state == 4) {
			throw new DownloadException("Cancel by App", 20);
		}
	}

	@Override
	public void onDataWritten(Object obj, byte[] buff, int start, int len) {
		TaskState taskState = (TaskState) obj;
		taskState.currentFile.currentBytes += len;
		taskState.currentBytes += len;
		info.currentBytes = taskState.currentFile.currentBytes;
		taskState.sessionBytes += len;
		reportProgress();
	}
}
