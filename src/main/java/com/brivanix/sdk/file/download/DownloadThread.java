/*
 * Downloads one HTTP resource on a dedicated thread into a ".dm" temporary file next to the target
 * path, resuming with a Range request where earlier progress exists, then renames the file into
 * place. The constructor starts the thread, and run repeats single attempts through downloadFile,
 * which checks for an already finished file, builds and sends the request, validates the response,
 * applies its headers, prepares the temp file and streams the body. Each step ends an attempt by
 * throwing DownloadException with a numeric status: run treats 100 as suspend, 101 as resume and
 * 102 as retry after two seconds, and reports any other status and stops. Progress lives in the
 * shared DownloadInfo, which CacheWriter advances through onDataWritten and whose state field
 * checkOwnerCommand reads under a lock on info.
 */
package com.brivanix.sdk.file.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.common.util.FileUtil;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.file.model.CacheWriter;
import com.brivanix.sdk.file.model.NetworkUtil;
import com.brivanix.sdk.jni.DmMD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Acts both as the thread body and as the CacheWriter sink, so every flushed buffer updates the
 * running digest and byte count in info.
 */
public class DownloadThread implements CacheWriter.DataSink, Runnable {

	protected Context context;
	DownloadInfo info;
	DownloadCallback callback;
	protected Thread thread;

	/**
	 * The thread is started as the last step, after all fields are assigned, so run can begin
	 * before the caller receives the object.
	 */
	public DownloadThread(Context context, DownloadInfo info, DownloadCallback cb) {
		this.context = context;
		this.info = info;
		callback = cb;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Waits up to 60 s for a pooled connection, 10 s to connect and 10 s between socket reads; a
	 * read timeout surfaces as an IOException in readChunk and goes through the retry logic.
	 */
	protected HttpRequester createHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, 60000L);

		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		return new HttpRequester(httpParams, info.isZapya());
	}

	/**
	 * Publishes an attempt's final status. Cancel (103), status 20 or a pending cancel request
	 * (state 4) are all folded into status 20 and sent without values to persist.
	 */
	private void reportStatus(int status) {
		if (status == 103 || status == 20 || info.state == 4) {
			info.status = 20;
			callback.onStatusUpdate(info, info.status, null);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("currentbytes", info.currentBytes);
		// A failed or paused download keeps the partial digest value so a later run can continue
		// hashing from it.
		if (status != 0 && info.md5 != null) {
			values.put("md5", info.md5);
		} else if (status == 0) {
			if (info.sourceTag != null) {
				values.put("md5", info.sourceTag.getBytes());
			} else {
				values.put("md5", new byte[0]);
			}
			if (info.targetTag != null) {
				values.put("hmd5", info.targetTag.getBytes());
			} else {
				values.put("hmd5", new byte[0]);
			}
			// APK metadata is read once, only when none is stored yet, and is only recorded when
			// the archive can be parsed.
			if (info.apkInfo == null && FileUtil.isApkFile(info.path)) {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageArchiveInfo(info.path,
						1);
				if (packageInfo != null) {
					info.apkInfo = DmTransferManager
							.makeApkInfo(packageInfo.versionCode,
									packageInfo.versionName,
									packageInfo.packageName);
					values.put("apkinfo", info.apkInfo);
				}
			}
		}
		values.put("lastmod", System.currentTimeMillis());
		info.status = status;
		callback.onStatusUpdate(info, status, values);
		if(AppConfig.DEBUG)DmLogger.verbose("DmDownloadThread", "result"+status);
	}

	/**
	 * Holds a partial wake lock for the whole download and counts itself in the global task count
	 * until it ends.
	 */
	@Override
	public void run() {
		AppConfig.changeTaskCount(1);
		if(AppConfig.DEBUG)DmLogger.verbose("DmDownloadThread", "run!");
		callback.onTaskChanged(info);
		info.sendStatusBroadcast(0);
		if (NetworkUtil.shouldLowerPriority()) {
			android.os.Process.setThreadPriority(5);
		}
		RequestState requestState = new RequestState();
		HttpRequester httpClient = createHttpClient();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "DmDownloadThread");
		wakeLock.acquire();
		requestState.startTime = System.currentTimeMillis();
		requestState.url = info.url;
		// timeRetry is the earliest time of the next attempt (0 means now), and suspend blocks
		// attempts until a resume command arrives.
		long timeRetry = 0L;
		boolean suspend = false;
		for (;;) {
			// Polls every 50 ms while suspended or waiting. Example: a 102 at t=10000 sets
			// timeRetry to 12000, so about 40 polls pass before the next attempt.
			if (suspend || timeRetry > 0L) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ex) {
				}
				if (timeRetry <= System.currentTimeMillis()) {
					timeRetry = 0L;
				}
			}
			if (!suspend && timeRetry == 0L) {
				int finalStatus = downloadFile(requestState, httpClient);
				// Status 102 comes from redirects and transient network failures; the RequestState
				// is reused, so redirect and retry counts carry over.
				if (finalStatus == 102) {
					timeRetry = System.currentTimeMillis() + 2000L;
				} else {
					if (finalStatus == 101) {
						suspend = false;
					} else if (finalStatus == 100) {
						suspend = true;
					} else {
						reportStatus(finalStatus);
						break;
					}
				}
			}
			// Runs on every pass, including while suspended, so pause, cancel and resume commands
			// are still seen when no attempt is running.
			try {
				checkOwnerCommand();
			} catch (DownloadException e) {
				if (e.mFinalStatus == 100) {
					suspend = true;
				} else if (e.mFinalStatus == 101) {
					suspend = false;
				} else {
					reportStatus(e.mFinalStatus);
					break;
				}
			}
		}
		// bytesDownloaded sums over every attempt in this run and is charged to a counter chosen
		// by the network type from the last attempt; types other than 1, 2 and 3 are not recorded.
		if( requestState.bytesDownloaded == 0) {
			// no data
		} else if (requestState.trafficType == 1) {
			DmTransferManager.trafficInc(context, 0, 0, 0, requestState.bytesDownloaded, 0, 0);
		} else if (requestState.trafficType == 2) {
			DmTransferManager.trafficInc(context, 0, requestState.bytesDownloaded,0,0,0,0);
		} else if (requestState.trafficType == 3) {
			DmTransferManager.trafficInc(context,0,0,0,0,0,requestState.bytesDownloaded);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		AppConfig.changeTaskCount(-1);
		// running is cleared last, after the wake lock release and the final broadcast.
		info.sendStatusBroadcast(1);
		info.running = false;
	}

	private String normalizeUrl(String srcUrl) {
		String dstUrl = srcUrl;
		try {
			int port = -1;
			int index_start = srcUrl.indexOf("://");
			if (index_start > 0) {
				int index_end = srcUrl.indexOf("/", index_start + 3);
				if (index_end > 0) {
					int index_temp = srcUrl.indexOf(":", index_start + 3);
					if (index_temp > 0 && index_temp < index_end) {
						String strPort = srcUrl.substring(index_temp + 1,
								index_end);
						try {
							port = Integer.parseInt(strPort);
						} catch (Exception e) {
							port = -1;
						}
					}
				}
			}
			URL url = null;
			if (port != -1) {
				url = new URL(srcUrl.replaceFirst(":" + port, ""));
			} else {
				url = new URL(srcUrl);
			}
			URI normalizedPath = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), port, url.getPath(), url.getQuery(),
					url.getRef());
			dstUrl = normalizedPath.toURL().toString();
		} catch (URISyntaxException e) {
			DmLogger.debug("DmDownloadThread", e.getMessage());
		} catch (MalformedURLException e) {
			DmLogger.debug("DmDownloadThread", e.getMessage());
		}
		return dstUrl;
	}

	/**
	 * Performs one attempt and returns 0 on success or a status from DownloadException, or 6 for
	 * any other throwable such as a malformed Content-Length. The digest is rebuilt from info.md5
	 * each time so hashing continues from the stored progress.
	 */
	public int downloadFile(RequestState state, HttpRequester httpClient) {
		int finalStatus = 0;
		HttpResponseWrapper response = null;
		HttpGet request = null;
		state.md5 = new DmMD5();
		state.md5.init(info.md5);
		// reset clears only per-attempt fields; url, redirectCount, retryCount and bytesDownloaded
		// persist across attempts.
		state.reset();
		state.totalLength = info.totalBytes;
		try {
			if (isAlreadyDownloaded(state)) {
				return finalStatus;
			}

			if (info.isZapya()) {
				String url = NetworkUtil.convertZapyaUrl(state.url);
				request = new HttpGet(url);
			} else {
				String url = normalizeUrl(state.url);
				request = new HttpGet(url);
			}

			// The request is also placed on info.
			info.request = request;
			setRequestHeaders(state, request);

			checkNetwork(state);

			response = executeRequest(state, httpClient, request);

			checkResponseCode(state, response);

			InputStream entityStream = openEntityStream(state, response);
			applyResponseHeaders(state, response);
			prepareFile(state);
			transferBody(state, entityStream);
		} catch (DownloadException e) {
			DmLogger.debug("DmDownloadThread", e.getMessage());
			finalStatus = e.mFinalStatus;
		} catch (Throwable ex) {
			// any other failure ends the attempt with status 6
			finalStatus = 6;
		} finally {
			// Cleanup runs on every outcome: the response is closed, the request aborted to
			// release its connection, and the writer flushed so buffered data reaches the temp
			// file and the byte count before the next attempt compares them.
			if (response != null) {
				response.close();
			}
			if (request != null) {
				request.abort();
			}
			try {
				if (state.fileWriter != null) {
					state.fileWriter.flush();
					state.fileWriter.close();
				}
				state.fileWriter = null;
			} catch (IOException ex) {
			}
			state.md5.reset();
		}
		return finalStatus;
	}

	/**
	 * A negative network type ends the attempt: -2 maps to 11, -3 to 12 and any other negative
	 * value to 10. Non-negative values are kept for traffic accounting.
	 */
	private void checkNetwork(RequestState state) throws DownloadException {
		state.trafficType = info.resolveNetworkType();
		if (state.trafficType < 0) {
			int finalStatus = 10;
			if (state.trafficType == -2) {
				finalStatus = 11;
			} else if (state.trafficType == -3) {
				finalStatus = 12;
			}
			throw new DownloadException(finalStatus, "network not work!");
		}
	}

	/**
	 * Persists progress only when more than 4096 bytes and more than 1500 ms have passed since the
	 * last update. Example: 5000 new bytes after 1000 ms are skipped, while the same bytes after
	 * 1600 ms are saved.
	 */
	private void updateProgress(RequestState state) {
		long now = System.currentTimeMillis();
		if (info.currentBytes - state.lastUpdateBytes <= 4096L
				|| now - state.lastUpdateTime <= 1500L) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("currentbytes", info.currentBytes);
		// Elapsed time is charged in slices measured from startTime, which then moves to now so no
		// interval is counted twice.
		info.elapse += now - state.startTime;
		state.startTime = now;
		values.put("elapse", info.elapse);
		if (info.md5 != null) {
			values.put("md5", info.md5);
		}
		state.lastUpdateBytes = info.currentBytes;
		state.lastUpdateTime = now;
		callback.onValuesUpdate(info, values);
	}

	/**
	 * Streams the body in 128 KiB reads until end of stream, then finalises the file.
	 */
	private void transferBody(RequestState state,
			InputStream entityStream) throws DownloadException {
		byte[] data = new byte[131072];
		for (;;) {
			int bytesRead = readChunk(state, data, entityStream);
			if (bytesRead == -1) {
				finishDownload(state);
				return;
			}
			// A successful read clears the retry counter, so only consecutive failures use up the
			// three retries.
			state.retryCount = 0;
			state.bytesDownloaded += bytesRead;
			writeChunk(state, data, bytesRead);
			updateProgress(state);
			checkOwnerCommand();
		}
	}

	/**
	 * Maps owner requests to statuses: 1 pause (7), 2 suspend (100), 3 resume (101), 4 cancel
	 * (103). These four are consumed by resetting state to 0, but state 5 is left set, so it stops
	 * the run at every check with 12 for Zapya transfers and 11 otherwise.
	 */
	private void checkOwnerCommand() throws DownloadException {
		synchronized (info) {
			if (info.state == 1) {
				info.state = 0;
				throw new DownloadException(7,
						"download paused by owner");
			}
			if (info.state == 2) {
				info.state = 0;
				throw new DownloadException(100,
						"download suspend by owner");
			}
			if (info.state == 3) {
				info.state = 0;
				throw new DownloadException(101,
						"download suspend by owner");
			}
			if (info.state == 4) {
				info.state = 0;
				throw new DownloadException(103,
						"download cancel by owner");
			}
			if (info.state == 5) {
				if (info.isZapya()) {
					throw new DownloadException(
							12,
							"download stop by owner");
				}
				throw new DownloadException(
						11,
						"download stop by owner");
			}
		}
	}

	/**
	 * Flushes the writer, checks the length against totalBytes when known, replaces any existing
	 * final file by renaming the temp file, then records the streamed digest and a hash of the
	 * final file.
	 */
	private void finishDownload(RequestState state) throws DownloadException {
		try {
			if (state.fileWriter != null) {
				state.fileWriter.flush();
				state.fileWriter.close();
				state.fileWriter = null;
			}
		} catch (IOException ex) {
			if (!NetworkUtil.isMounted(info.path)) {
				throw new DownloadException(1,
						"external media not mounted while writing destination file");
			}
			if (NetworkUtil.getAvailableBytes(info.path) < 131072L) {
				throw new DownloadException(2,
						"insufficient space while writing destination file", ex);
			}
			throw new DownloadException(3,
					"while writing destination file: " + ex.toString(), ex);
		}
		File tempFile = new File(state.tempPath);
		if (info.totalBytes >= 0L && tempFile.length() != info.totalBytes) {
			if(AppConfig.DEBUG)DmLogger.error("DmDownloadThread", "file size" + tempFile.length() + "src size"
					+ info.totalBytes);
			// A pending owner command takes precedence over retrying a short file.
			checkOwnerCommand();
			int finalStatus = getRetryStatus(state);
			throw new DownloadException(finalStatus,
					"closed socket before end of file");
		}
		File finalFile = new File(state.finalPath);
		if (finalFile.exists()) {
			finalFile.delete();
		}
		if (!tempFile.renameTo(finalFile)) {
			if (!NetworkUtil.isMounted(info.path)) {
				throw new DownloadException(1,
						"external media not mounted while writing destination file");
			}
			throw new DownloadException(3,
					"Rename error");
		}
		// sourceTag covers the bytes as they were written and targetTag is computed from the
		// renamed file on disk.
		info.sourceTag = DmMD5.byteHEX(state.md5.digest());
		info.targetTag = FileUtil.hashFile(finalFile
				.getPath());
		if(AppConfig.DEBUG)DmLogger.verbose("DmDownloadThread", "md5 is " + info.sourceTag);
	}

	/**
	 * Write failures map to 1 when storage is not mounted, 2 when fewer than 128 KiB remain, and 3
	 * otherwise.
	 */
	private void writeChunk(RequestState state, byte[] data,
			int bytesRead) throws DownloadException {
		try {
			state.fileWriter.write(data, 0, bytesRead);
		} catch (IOException ex) {
			if (!NetworkUtil.isMounted(info.path)) {
				throw new DownloadException(1,
						"external media not mounted while writing destination file");
			}
			if (NetworkUtil.getAvailableBytes(info.path) < 131072L) {
				throw new DownloadException(2,
						"insufficient space while writing destination file", ex);
			}
			throw new DownloadException(3,
					"while writing destination file: " + ex.toString(), ex);
		}
	}

	/**
	 * Returns the number of bytes read, or -1 at end of stream; read failures check owner commands
	 * first and then choose between retry and failure.
	 */
	private int readChunk(RequestState state, byte[] data,
			InputStream entityStream) throws DownloadException {
		try {
			return entityStream.read(data);
		} catch (IOException ex) {
			DmLogger.error("DmDownloadThread", "read error.");
			checkOwnerCommand();
			int finalStatus = getRetryStatus(state);
			throw new DownloadException(finalStatus,
					"while reading response: " + ex.toString(), ex);
		}
	}

	private InputStream openEntityStream(RequestState state,
			HttpResponseWrapper response) throws DownloadException {
		try {
			return response.openContent();
		} catch (IOException ex) {
			DmLogger.error("DmDownloadThread", "open entity error.");
			checkOwnerCommand();
			int finalStatus = getRetryStatus(state);
			throw new DownloadException(finalStatus,
					"while getting entity: " + ex.toString(), ex);
		}
	}

	/**
	 * Non-Zapya redirects are followed by resolving Location against the current URL and
	 * restarting the attempt with 102. redirectCount is never reset, so the eighth redirect in a
	 * run, or one without Location, fails with 5.
	 */
	private void checkResponseCode(RequestState state,
			HttpResponseWrapper response) throws DownloadException {
		int statusCode = response.getStatusCode();
		if ((!info.isZapya())
				&& ((statusCode == 301) || (statusCode == 302)
						|| (statusCode == 303) || (statusCode == 307))) {
			Header header = response.getHeader("Location");
			++state.redirectCount;
			if ((header == null)
					|| (state.redirectCount > 7)) {
				throw new DownloadException(
						5,
						"http response status :" + response.getStatusCode());
			}
			String newUri;
			try {
				newUri = new URI(state.url).resolve(new URI(header.getValue()))
						.toString();
			} catch (URISyntaxException e) {
				throw new DownloadException(
						4,
						"Couldn't resolve redirect URI");
			}
			state.url = newUri;
			// Only 301 and 303 targets are stored in info and persisted; 302 and 307 affect only
			// this run.
			if ((statusCode == 301) || (statusCode == 303)) {
				info.url = newUri;
				ContentValues values = new ContentValues();
				values.put("url", info.url);
				callback.onValuesUpdate(info, values);
			}
			throw new DownloadException(102,
					"redirect retry");
		}
		// Anything other than 200 or 206 fails the download with 5.
		if ((statusCode != 200) && (statusCode != 206)) {
			DmLogger.error("DmDownloadThread", "http response status :" + response.getStatusCode());
			throw new DownloadException(5,
					"http response status :" + response.getStatusCode());
		}
	}

	/**
	 * An IllegalArgumentException from the client is a permanent failure (4); I/O errors go
	 * through the retry decision.
	 */
	private HttpResponseWrapper executeRequest(RequestState state,
			HttpRequester httpClient, HttpGet request)
			throws DownloadException {
		try {
			return httpClient.execute(request);
		} catch (IllegalArgumentException ex) {
			throw new DownloadException(4,
					"while trying to execute request: " + ex.toString(), ex);
		} catch (IOException ex) {
			DmLogger.error("DmDownloadThread", "send request error.");
			checkOwnerCommand();
			int finalStatus = getRetryStatus(state);
			throw new DownloadException(finalStatus,
					"while trying to execute request: " + ex.toString(), ex);
		}
	}

	/**
	 * Returns 12 when a Zapya device is unreachable, and 11 or 10 when there is no network
	 * depending on info.network. Otherwise it allows three retries: counts 0, 1 and 2 give 102 and
	 * increment, and the fourth consecutive failure gives 4.
	 */
	private int getRetryStatus(RequestState state) {
		boolean isNetworkOK = false;
		if (info.isZapya()) {
			isNetworkOK = NetworkUtil.isDeviceReachable(info.device);
			if (!isNetworkOK) {
				return 12;
			}
		} else {
			Integer netType = NetworkUtil.getNetworkType(context);
			if (netType == null) {
				if (info.network == 1) {
					return 11;
				}
				return 10;
			}
		}
		int finalStatus;
		if (state.retryCount < 3) {
			++state.retryCount;
			finalStatus = 102;
		} else {
			finalStatus = 4;
		}
		return finalStatus;
	}

	/**
	 * With recorded progress, the temp file length is reconciled with currentBytes. A shorter file
	 * is deleted and the download restarts at 0; a longer one resumes at currentBytes; an equal
	 * one that covers a known total is finalised without any request. Example: currentBytes 1000
	 * and a 1200-byte file resume at 1000.
	 */
	private boolean isAlreadyDownloaded(RequestState state)
			throws DownloadException {
		if (info.currentBytes >= 0L) {
			File tempFile = new File(info.path + ".dm");
			if (tempFile.exists()) {
				state.resumeOffset = tempFile.length();
				if (state.resumeOffset < info.currentBytes) {
					tempFile.delete();
					state.resumeOffset = 0L;
				} else if (state.resumeOffset > info.currentBytes) {
					state.resumeOffset = info.currentBytes;
				} else if ((info.totalBytes >= 0L)
						&& (state.resumeOffset >= info.totalBytes)) {
					info.currentBytes = info.totalBytes;
					state.tempPath = info.path + ".dm";
					state.finalPath = info.path;
					DmLogger.verbose("DmDownloadThread", "already done " + state.tempPath);
					finishDownload(state);
					return true;
				}
			}
		} else if ((info.totalBytes == 0L) && (info.isZapya())) {
			return true;
		}
		return false;
	}

	private void setRequestHeaders(RequestState state, HttpGet httpGet) {
		if (state.resumeOffset > 0L) {
			// Open-ended range from the resume offset; applyResponseHeaders checks whether the
			// server honoured it.
			httpGet.setHeader("Range", "bytes=" + state.resumeOffset + "-");
		}
		if (info.isZapya()) {
			httpGet.setHeader("User-Agent", NetworkUtil.getUserAgent());
		} else {
			httpGet.setHeader("User-Agent", "ZapyaDownloadManager");
		}
	}

	/**
	 * Lowercases, trims and drops parameters; a null input yields null through the caught
	 * exception. Example: " Text/HTML; charset=UTF-8" becomes "text/html".
	 */
	private static String normalizeMimeType(String type) {
		String mimeType = null;
		try {
			mimeType = type.trim().toLowerCase(Locale.ENGLISH);
			int paramIndex = mimeType.indexOf(';');
			if (paramIndex != -1) {
				mimeType = mimeType.substring(0, paramIndex);
			}
		} catch (NullPointerException ex) {
		}
		return mimeType;
	}

	private void applyResponseHeaders(RequestState state,
			HttpResponseWrapper response) throws DownloadException {
		// A resume request answered without Content-Range means the whole body is coming, so the
		// offset drops to 0 and prepareFile truncates the temp file.
		if (state.resumeOffset > 0L) {
			Header header = response.getHeader("Content-Range");
			if (header == null) {
				state.resumeOffset = 0L;
				DmLogger.error("DmDownloadThread", "can't resume download");
			}
		}
		String fileName = info.path;
		// Naming headers and Content-Length are only read on the first attempt, when currentBytes
		// is still negative; with Transfer-Encoding present the length stays as it was.
		if (info.currentBytes < 0L) {
			Header header = response.getHeader("Content-Disposition");
			if (header != null) {
				state.contentDisposition = header.getValue();
			}
			header = response.getHeader("Content-Location");
			if (header != null) {
				state.contentLocation = header.getValue();
			}
			if (state.mimeType == null) {
				header = response.getHeader("Content-Type");
				if (header != null) {
					state.mimeType = normalizeMimeType(header.getValue());
				}
			}
			header = response.getHeader("Transfer-Encoding");
			String transferEncoding = null;
			if (header != null) {
				transferEncoding = header.getValue();
			}
			if (transferEncoding == null) {
				header = response.getHeader("Content-Length");
				if (header != null) {
					state.totalLength = Long.parseLong(header.getValue())
							+ state.resumeOffset;
				}
			}
			try {
				fileName = NetworkUtil.resolveFileName(context, info.url, info.path,
						state.contentDisposition, state.contentLocation,
						state.mimeType, info.category);
			} catch (NetworkUtil.StorageException ex) {
				DmLogger.error("DmDownloadThread", ex.mMessage);
				throw new DownloadException(ex.mStatus,
						ex.mMessage);
			}
		}
		// Any change of path, total or offset is applied to info and persisted; currentBytes is
		// set to the offset so onDataWritten counts forward from there.
		if ((!fileName.equals(info.path))
				|| (info.totalBytes != state.totalLength)
				|| (info.currentBytes != state.resumeOffset)) {
			info.path = fileName;
			info.totalBytes = state.totalLength;
			info.currentBytes = state.resumeOffset;
			ContentValues values = new ContentValues();
			values.put("path", fileName);
			values.put("totalbytes", info.totalBytes);
			values.put("currentbytes", info.currentBytes);
			callback.onValuesUpdate(info, values);
		}
	}

	/**
	 * Checks free space for the remaining bytes (0 when the total is unknown), creates or
	 * truncates the temp file, and opens a writer positioned at the resume offset.
	 */
	private void prepareFile(RequestState state) throws DownloadException {
		try {
			long dsize;
			if (state.totalLength < 0L) {
				dsize = 0L;
			} else {
				dsize = state.totalLength - state.resumeOffset;
			}
			NetworkUtil.checkSpace(dsize, info.path);
		} catch (NetworkUtil.StorageException ex) {
			throw new DownloadException(ex.mStatus, ex.mMessage);
		}
		state.tempPath = info.path + ".dm";
		state.finalPath = info.path;
		File tempFile = new File(state.tempPath);
		if (!tempFile.exists()) {
			try {
				tempFile.createNewFile();
			} catch (IOException ex) {
				throw new DownloadException(3,
						"create new file error");
			}
		} else if (state.resumeOffset == 0L) {
			tempFile.delete();
			try {
				tempFile.createNewFile();
			} catch (IOException ex) {
				throw new DownloadException(3,
						"create new file error");
			}
		}
		try {
			// The writer buffers 128 KiB and passes this RequestState back as the context of each
			// onDataWritten call.
			state.fileWriter = new CacheWriter(tempFile, 131072, this, state);
			state.fileWriter.seek(state.resumeOffset);
		} catch (FileNotFoundException ex) {
			throw new DownloadException(3,
					"create new file error");
		} catch (IOException ex) {
			throw new DownloadException(3,
					"seek file error");
		}
		// Starting from 0 discards the digest state restored from info.md5 so the hash covers only
		// the new bytes.
		if (state.resumeOffset == 0L) {
			state.md5.reset();
		}
	}

	/**
	 * Called by CacheWriter for each written span; folds it into the running digest and advances
	 * currentBytes.
	 */
	@Override
	public void onDataWritten(Object ctx, byte[] buff, int offset, int size) {
		RequestState state = (RequestState) ctx;
		info.md5 = state.md5.update(buff, offset, size);
		info.currentBytes += size;
	}

	/**
	 * State for one run of the thread; reset clears the per-attempt fields before each attempt.
	 */
	protected static class RequestState {
		public String url;
		public String tempPath;
		public String finalPath;
		public String contentDisposition;
		public String contentLocation;
		public String mimeType;
		public long totalLength;
		public int trafficType;
		public DmMD5 md5;
		public long startTime = 0L;
		public int redirectCount = 0;
		public long bytesDownloaded = 0L;
		public long lastUpdateTime = 0L;
		public long lastUpdateBytes = 0L;
		public long resumeOffset = 0L;
		public CacheWriter fileWriter = null;
		public int retryCount = 0;

		public RequestState() {
			reset();
		}

		void reset() {
			resumeOffset = 0L;
			contentDisposition = null;
			contentLocation = null;
			mimeType = null;
			lastUpdateTime = 0L;
			lastUpdateBytes = 0L;
			// -1 marks an unknown total length and an unresolved network type.
			totalLength = -1l;
			trafficType = -1;
		}
	}

	/**
	 * Carries the status that ends an attempt; it extends Throwable directly, so it must be
	 * declared and caught before downloadFile's general Throwable handler.
	 */
	private class DownloadException extends Throwable {
		public int mFinalStatus;

		public DownloadException(int finalStatus, String message) {
			super(message);
			mFinalStatus = finalStatus;
		}

		public DownloadException(int finalStatus, String message,
				Throwable throwable) {
			super(message, throwable);
			mFinalStatus = finalStatus;
		}
	}
}
