/*
 * Serves one accepted socket as a minimal HTTP/1.1 GET server. handle opens the buffered output,
 * readRequest parses the request line and headers into route, media type, key, byte range and
 * sequence fields, and the serve method chosen by route writes the headers and body before the
 * socket is closed and the traffic is counted. Single items (media store entries, thumbnails,
 * assets, the app's own package, offered local files) get 200 or 206 file headers. A fetch
 * carrying a fileseq header instead streams a directory or cached push messages as JSON item
 * headers, each followed by its bytes. Parsed fields and counters are never reset, so each
 * instance serves exactly one request.
 */
package com.brivanix.sdk.file.hosting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brivanix.api.DmPushMessage;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.download.DirFileHeader;
import com.brivanix.sdk.file.model.FileContentStream;
import com.brivanix.sdk.file.model.FileIndex;
import com.brivanix.sdk.file.model.FileInfoFactory;
import com.brivanix.sdk.file.model.MediaStream;
import com.brivanix.sdk.file.model.MessageCache;
import com.brivanix.sdk.file.model.NetworkUtil;
import com.brivanix.sdk.file.model.PackageContentStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaHttpConnection {
	private Socket socket;
	/**
	 * Opaque token from listener.querySession, passed back with every progress update; the serve
	 * methods clear it when they finish, and while it is null no updates are sent.
	 */
	private Object session;
	private Context context;
	private TransferCallback listener;
	private boolean cancelled;
	private OutputStream out;
	/**
	 * First byte to send, from the Range header; it stays 0 when the request has no Range header.
	 */
	private long rangeStart = 0;
	/**
	 * Last byte to send, inclusive; -1 means open-ended until writeFileHeader replaces it with
	 * fileLength - 1.
	 */
	private long rangeEnd = -1;
	/**
	 * 1-based index of the first directory entry to send, from the fileseq header; rangeStart
	 * applies only to this entry.
	 */
	private int fileSeq = 0;
	private int downloaderVersion = 0;
	/**
	 * Set only when a fileseq header was parsed; for route 1 it selects directory streaming
	 * instead of single-file playback.
	 */
	private boolean seqEnabled;
	private int statusCode;
	private String statusText;
	private String contentType;
	/**
	 * Chosen by readRequest: 0 thumb, 1 fetch, 2 installer package, 3 asset, 4 index page, 5 play,
	 * 6 file; -1 means no match.
	 */
	private int route;
	public String mediaType;
	public String mediaKey;
	public String userId;
	/**
	 * Byte offset reported to the listener; it starts at rangeStart or at an entry's start offset,
	 * so progress counts from the start of the whole item, not from this request.
	 */
	private long bytesSent;
	/**
	 * Only copyRange adds to this, so only playback and directory transfers are counted in handle.
	 */
	private long trafficBytes = 0;
	private int trafficType;

	private final static String TAG = "DmHttpConnection";

	// traffic accounting slots passed to DmTransferManager.trafficInc
	private final static int TRAFFIC_LOCAL = 0;
	private final static int TRAFFIC_WIFI = 1;

	// status values reported to the listener
	private final static int TRANSFER_DOING = 0;
	private final static int TRANSFER_DONE = 1;
	private final static int TRANSFER_FAILED = 2;

	public MediaHttpConnection(Socket socket, Context context, TransferCallback listener) {
		this.socket = socket;
		this.route = -1;
		this.statusCode = 200;
		this.statusText = "OK";
		this.context = context;
		this.cancelled = false;
		this.listener = listener;

		// On a Wi-Fi network the connection is counted under TRAFFIC_LOCAL; any other or unknown
		// type, including a null result, is counted under TRAFFIC_WIFI.
		Integer networkType = NetworkUtil.getNetworkType(this.context);
		if (networkType != null && networkType == ConnectivityManager.TYPE_WIFI) {
			trafficType = TRAFFIC_LOCAL;
		} else {
			trafficType = TRAFFIC_WIFI;
		}
	}

	/**
	 * Sets the flag that the copy loops check before each chunk and shuts down output so a blocked
	 * write fails; errors from the shutdown are ignored.
	 */
	public void cancel() {
		cancelled = true;
		try {
			socket.shutdownOutput();
		} catch (Exception e) {

		}
	}

	private boolean readRequest() {
		String requestString = "";

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nbytes;
			// Keeps reading only while each read fills the whole 1024-byte buffer, so parsing uses
			// whatever arrived up to the first shorter read.
			do {

				nbytes = socket.getInputStream().read(data);
				if (nbytes != -1) {
					baos.write(data, 0, nbytes);
				}
			} while (nbytes >= 1024);
			requestString = baos.toString();
		} catch (IOException e) {
			statusCode = 500;
			statusText = "Internal Server Error";
			DmLogger.error(TAG, "Error reading HTTP request header from stream:", e);
			return false;
		}

		if (!requestString.startsWith("GET ")) {
			DmLogger.warn(TAG, "Only GET is supported");
			statusText = "Not Implemented";
			statusCode = 501;
			return false;
		}

		// Splitting on "\n" leaves a trailing "\r" on each header line, which is why the numeric
		// values are stripped of whitespace before parsing.
		String[] lines = requestString.split("\n");
		String url = lines[0];
		url = url.substring(4); // Trim "GET "

		int r = url.indexOf(' ');
		if (r != -1) {
			// Drops the leading "/" and everything after the path; for "GET
			// /media/db/fetch/video/123/a.mp4 HTTP/1.1" this leaves
			// "media/db/fetch/video/123/a.mp4".
			url = url.substring(1, r);
		} else {
			DmLogger.warn(TAG, "Illegal GET " + url);
			return false;
		}

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// For "bytes=100-199" rangeEnd becomes 199 and rangeStart 100; for "bytes=100-"
			// rangeEnd stays -1. Any Range header switches the status to 206.
			if (line.startsWith("Range: bytes=")) {
				line = line.substring(13);
				line = line.replaceAll("\\s", "");

				int p = line.indexOf('-');
				if (p > 0) {
					String p2 = line.substring(p + 1);
					line = line.substring(0, p);

					try {
						if (!TextUtils.isEmpty(p2))
							rangeEnd = Long.parseLong(p2);
					} catch (Exception e) {
					}
				}

				statusCode = 206;

				rangeStart = Long.parseLong(line);
			}

			// extractParam returns the id only when a space follows it on the line, so an id at
			// the very end of the header is not picked up.
			if (line.startsWith("User-Agent: ")) {
				String ua = line.substring(12);
				userId = extractParam(ua, "id=");
			}

			if (line.startsWith("fileseq: ")) {
				String is = line.substring(9);
				is = is.replaceAll("\\s", "");
				// Any fileseq header turns on sequence mode, even one whose value is 0.
				fileSeq = Integer.parseInt(is);
				seqEnabled = true;
			}

			if (line.startsWith("downloader_version:")) {
				String is = line.substring(19);
				is = is.replaceAll("\\s", "");
				downloaderVersion = Integer.parseInt(is);
			}
		}

		// A routed path needs at least four segments; the last three (counted from the end) are
		// media type, key and file name, and everything before them is the operation.
		r = url.indexOf('/');
		if (r > 0) {
			int r3 = url.lastIndexOf('/');
			if (r3 > r) {
				int r2 = url.lastIndexOf('/', r3 - 1);
				if (r2 > r) {
					int r1 = url.lastIndexOf('/', r2 - 1);
					if (r1 > r) {
						// For "media/db/fetch/video/123/a.mp4" the media type is "video", the key
						// is "123" and the operation "media/db/fetch" gives route 1.
						mediaType = url.substring(r1 + 1, r2);
						try {
							// The key is URL-decoded, so an encoded absolute path such as
							// "%2Fsdcard%2FMusic" becomes "/sdcard/Music", which handle later
							// tells apart by its leading "/".
							mediaKey = URLDecoder.decode(url.substring(r2 + 1, r3), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							mediaKey = url.substring(r2 + 1, r3);
						}

						String op = url.substring(0, r1);
						if (op.equalsIgnoreCase("media/db/thumb")) {
							route = 0;
						} else if (op.equalsIgnoreCase("media/db/fetch")) {
							route = 1;
						} else if (op.equalsIgnoreCase("media/db/asset")) {
							route = 3;
						} else if (op.equalsIgnoreCase("media/db/play")) {
							route = 5;
						} else if (op.equalsIgnoreCase("media/db/file")) {
							route = 6;
						}

					}
				}
			}
			if (route == -1) {
				statusCode = 404;
				statusText = "Not Found";
				return false;
			}
		} else {
			// The bare root maps to the index page; rangeStart is reset because that page is
			// always sent from the beginning.
			if (url.length() == 0) { // root page
				url = "index.html";
				route = 4;
				rangeStart = 0;
			} else {
				if (url.equalsIgnoreCase("galbevan.apk")) {
					route = 2;
				} else {
					statusCode = 404;
					statusText = "Not Found";
					return false;
				}
			}
		}

		contentType = "video/*";
		r = url.lastIndexOf('.');
		if (r > 0 && r != url.length() - 1) {
			String ext = url.substring(r + 1);
			if (ext.equalsIgnoreCase("3gp")) {
				contentType = "video/3gpp";
			} else if (ext.equalsIgnoreCase("mp4")) {
				contentType = "video/mp4";
			} else if (ext.equalsIgnoreCase("jpg")) {
				contentType = "image/jpeg";
			} else if (ext.equalsIgnoreCase("gif")) {
				contentType = "image/gif";
			} else if (ext.equalsIgnoreCase("png")) {
				contentType = "image/png";
			} else if (ext.equalsIgnoreCase("bmp")) {
				contentType = "image/bmp";
			} else if (ext.equalsIgnoreCase("mp3")) {
				contentType = "audio/mpeg";
			} else if (ext.equalsIgnoreCase("wav")) {
				contentType = "audio/vnd.wave";
			} else if (ext.equalsIgnoreCase("html")) {
				contentType = "text/html";
			} else if (ext.equalsIgnoreCase("css")) {
				contentType = "text/css";
			} else if (ext.equalsIgnoreCase("apk")) {
				contentType = "application/vnd.android.package-archive";
			}
		}
		return true;
	}

	/**
	 * Returns the text between name and the next space, e.g. "id=" in "Foo id=abc bar" gives
	 * "abc"; returns null if name is missing or no space follows it.
	 */
	private String extractParam(String line, String name) {
		int p = line.indexOf(name);
		if (p >= 0) {
			int end = line.indexOf(" ", p);
			if (end > p) {
				return line.substring(p + name.length(), end);
			}
		}
		return null;
	}

	/**
	 * Sends only a status line and Connection: close with no body, using whatever status the
	 * parsing or serve step left behind.
	 */
	private void writeErrorResponse() {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ");
		sb.append(statusCode).append(" ").append(statusText).append("\r\n");
		sb.append("Connection: close\r\n");
		sb.append("\r\n");
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			DmLogger.debug(TAG, e.getMessage());
		}
	}

	/**
	 * Returns false when the header cannot be written, and the callers then skip the body. It also
	 * fixes rangeEnd, so it must run before any code that uses rangeEnd.
	 */
	private boolean writeFileHeader(long fileLength) {
		StringBuilder sb = new StringBuilder(128);
		if (statusCode == 200) {
			sb.append("HTTP/1.1 200 OK\r\n");
			sb.append("Accept-Ranges: bytes\r\n");

			rangeEnd = fileLength - 1;
		} else {
			// For a 206 on a 1000-byte file with range "100-": rangeEnd becomes 999, Content-Range
			// is "bytes 100-999/1000" and Content-Length is 900.
			if (rangeEnd < 0)
				rangeEnd = fileLength - 1;
			sb.append("HTTP/1.1 206 Partial Content\r\n");
			sb.append("Content-Range: bytes ").append(rangeStart).append("-").append(rangeEnd).append("/").append(fileLength).append("\r\n");
		}
		// A negative length (the index page) leaves out Content-Length; the body then ends when
		// the connection closes.
		if (fileLength >= 0) {
			sb.append("Content-Length: ").append(rangeEnd - rangeStart + 1).append("\r\n");
		}
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("Connection: close\r\n");
		sb.append("\r\n");
		try {
			out.write(sb.toString().getBytes());
			out.flush();
			return true;
		} catch (IOException e) {
			DmLogger.debug(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * Header for directory streaming: a success is always reported as 200, even for a 206 request,
	 * and the uploader_version line tells the client which item-header format follows.
	 */
	private boolean writeUploaderHeader() {
		StringBuilder sb = new StringBuilder(128);
		if (statusCode == 200 || statusCode == 206) {
			sb.append("HTTP/1.1 200 ok \r\n");
			sb.append("uploader_version: 2\r\n");
			sb.append("\r\n");
		} else {
			sb.append("HTTP/1.1 ").append(statusCode).append(" ").append(statusText).append(" \r\n");
			sb.append("uploader_version: 2\r\n");
			sb.append("Content-Length: 0\r\n");
			sb.append("\r\n");
		}

		try {
			out.write(sb.toString().getBytes());
			out.flush();
			return true;
		} catch (IOException e) {
			DmLogger.debug(TAG, e.getMessage());
			return false;
		}
	}

	private void closeSocket() {
		if (!socket.isClosed()) {
			try {
				// A 30-second linger makes close wait for unsent data to be delivered instead of
				// discarding it.
				socket.setSoLinger(true, 30);
				socket.close();
			} catch (SocketException e) {
				DmLogger.error(TAG, e.getMessage());
			} catch (IOException e) {
				DmLogger.error(TAG, e.getMessage());
			}
		}
	}

	/**
	 * userKnown only gates the play route; when it is false that route writes nothing, and the
	 * socket is simply closed.
	 */
	public void handle(boolean userKnown) {
		try {
			// The output stream is opened before parsing because even the error response needs it;
			// if it cannot be opened, nothing is sent and the socket is left open.
			out = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			return;
		}

		if (readRequest()) {
			switch (route) {
			case 0:
				serveThumbnail();
				break;
			case 1:
				if (seqEnabled) {
					if (mediaKey.startsWith("/")) {
						serveIndexedFiles();
					} else {
						servePushFolder();
					}
				} else {
					servePlayback(false);
				}
				break;
			case 2:
				serveInstallerApk();
				break;
			case 3:
				serveImyAsset();
				break;
			case 4:
				serveIndexPage();
				break;
			case 5:
				if (userKnown)
					servePlayback(true);
				break;
			case 6:
				serveLocalFile();
				break;
			default:
				break;
			}
		} else {
			writeErrorResponse();
		}
		// Flushes before closing the socket, because closing the socket also closes its streams
		// and would drop buffered bytes.
		try {
			if (out != null)
				out.flush();
			closeSocket();
			if (out != null)
				out.close();
		} catch (Exception e) {
			closeSocket();
		}

		// The accounting slot passed to trafficInc depends on the network type captured in the
		// constructor.
		if (trafficBytes > 0) {
			if (trafficType == TRAFFIC_LOCAL) {
				DmTransferManager.trafficInc(context, 0, 0, 0, 0, trafficBytes, 0);
			} else {
				DmTransferManager.trafficInc(context, 0, 0, trafficBytes, 0, 0, 0);
			}
		}
	}

	/**
	 * Serves the bundled asset named by the key plus ".imy"; a missing asset becomes a 404 through
	 * the caught exception.
	 */
	private void serveImyAsset() {
		AssetManager am = context.getAssets();
		AssetFileDescriptor afd = null;
		InputStream din = null;
		long fileLength = 0;
		try {
			afd = am.openFd(mediaKey + ".imy");
			din = new BufferedInputStream(afd.createInputStream());
			// The skip happens before the header is written, but the header still uses the full
			// asset length, so Content-Range stays consistent with rangeStart.
			din.skip(rangeStart);
			fileLength = afd.getLength();

		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		}

		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(fileLength)) {
					return;
				}
				copyStream(din);
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (din != null)
					din.close();
				if (afd != null)
					afd.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Compares the configured language with Locale.CHINESE's string form, so any Chinese region
	 * selects the Chinese page.
	 */
	private static boolean isChineseLocale(Context context) {
		String defaultLang = Locale.CHINESE.toString();
		Configuration config = context.getResources().getConfiguration();
		if (defaultLang.equalsIgnoreCase(config.locale.getLanguage())) {
			return true;
		}
		return false;
	}

	/**
	 * Length -1 is passed because the page length is not looked up, so the response carries no
	 * Content-Length.
	 */
	private void serveIndexPage() {
		AssetManager am = context.getAssets();
		AssetFileDescriptor afd = null;
		InputStream din = null;
		try {
			if (isChineseLocale(context)) {
				afd = am.openFd("index_ch.html.imy");
			} else {
				afd = am.openFd("index.html.imy");
			}
			din = new BufferedInputStream(afd.createInputStream());
		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		}

		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(-1)) {
					return;
				}
				copyStream(din);
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (din != null)
					din.close();
				if (afd != null)
					afd.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Streams the app's own installed package from ApplicationInfo.sourceDir, starting at
	 * rangeStart.
	 */
	private void serveInstallerApk() {
		MediaStream inMedia = null;
		long nFileLength = 0;
		try {
			String packageSource = null;

			final ApplicationInfo appInfo = context.getApplicationInfo();
			if (appInfo != null) {
				packageSource = appInfo.sourceDir;
			}

			if (packageSource != null) {
				inMedia = new MediaStream(new FileContentStream(packageSource));
				bytesSent = rangeStart;
				nFileLength = inMedia.getLength();
				inMedia.skip(rangeStart);
			} else {
				statusCode = 404;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		}

		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(nFileLength)) {
					return;
				}
				copyStream(inMedia);
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (inMedia != null)
					inMedia.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Streams a local directory tree, resuming at fileSeq and offset rangeStart. It needs
	 * downloader version 2 or higher and a session from the listener, otherwise it sets 404 and
	 * writes nothing itself.
	 */
	private void serveIndexedFiles() {
		if (downloaderVersion < 2) {
			statusCode = 404;
			statusText = "Not Found";
		} else {
			boolean success = false;
			FileIndex cfile = null;
			FileContentStream din = null;
			int totals = 0;
			String rootDir = "";
			if (listener != null) {
				session = listener.querySession(this);
			}
			if (session != null) {
				try {
					{
						rootDir = mediaKey;
						File f = new File(rootDir);
						if (!f.exists()) {
							statusCode = 404;
							statusText = "Not Found";

						} else {
							cfile = new FileIndex();
							// scan returns the entry count; entries are fetched later by 0-based
							// index, hence nSeq - 1 in the loop.
							totals = cfile.scan(userId, rootDir);
						}
					}
				} catch (Exception e) {
					statusCode = 404;
					statusText = "Not Found";
				}
			} else {
				statusCode = 404;
				statusText = "Not Found";
			}
			try {
				bytesSent = -1;

				if (statusCode == 200 || statusCode == 206) {
					if (!writeUploaderHeader()) {
						return;
					}
					// A fileSeq outside 1..totals means nothing is left to send, so only the end
					// marker follows the header.
					if (fileSeq < 1 || fileSeq > totals) {
						success = true;
					} else {
						int nStart = fileSeq;

						for (int nSeq = nStart; !cancelled && nSeq <= totals; ++nSeq) {
							FileIndex.FileIndexEntry fie = cfile.get(nSeq - 1);
							// Progress restarts at each entry's start offset, plus rangeStart for
							// the resumed entry, so the reported total stays absolute across a
							// resumed transfer.
							bytesSent = fie.startOffset;
							if (nSeq == fileSeq)
								bytesSent += rangeStart;

							if (listener != null) {
								listener.onUpdate(TRANSFER_DOING, bytesSent, session);
							}
							File file = new File(fie.path);
							if (!file.exists()) {
								continue;
							}

							// Entries that vanished or can't be read are skipped silently, leaving
							// a gap in the sequence numbers the client sees.
							DirFileHeader df = buildFileItem(rootDir, fie.path, nSeq);
							if (df == null) {
								continue;
							}
							df.writeTo(out);

							// Directories and empty files get only their header; other files
							// follow their header with exactly their remaining bytes.
							if (!df.isDir() && df.getFileLength() != 0) {
								din = new FileContentStream(file);
								if (nSeq == fileSeq)
									din.skip(rangeStart);
								copyRange(din, din.getLength());
								if (din != null) {
									din.close();
									din = null;
								}
							}
						}
						success = true;
					}

					if (success) {
						DirFileHeader df = buildEndMarker();
						df.writeTo(out);
					}
				} else {
					writeUploaderHeader();
				}
			} catch (Exception e) {

			} finally {
				try {
					// The scanned index is committed only after a successful run and rolled back
					// otherwise.
					if (cfile != null) {
						if (success)
							cfile.commit();
						else
							cfile.rollback();
					}
					if (din != null)
						din.close();
				} catch (IOException e) {
				}

				if (listener != null && session != null) {
					listener.onUpdate(success ? TRANSFER_DONE : TRANSFER_FAILED, bytesSent, session);
				}
				session = null;
			}
		}
	}

	/**
	 * With isPlaying true the transfer goes ahead without a session, so no progress is reported.
	 */
	private void servePlayback(boolean isPlaying) {
		MediaStream inMedia = null;
		long nFileLength = 0;
		Cursor c = null;
		try {
			String filePath = null;
			Uri u = null;
			if (listener != null && !isPlaying) {
				session = listener.querySession(this);
			}

			if (session != null || isPlaying) {
				// do-while(false) lets each media-type branch break past the final fallback, which
				// treats the key itself as a file path.
				do {
					if (mediaType.equalsIgnoreCase("video")) {
						u = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaKey);
						break;
					}
					if (mediaType.equalsIgnoreCase("image")) {
						u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaKey);
						break;
					}
					if (mediaType.equalsIgnoreCase("audio")) {
						u = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaKey);
						break;
					}
					// For apps the key is a package name; when SourceCache has an entry for that
					// package and version code, that content stream replaces the APK file, though
					// filePath is still set so the 404 check passes.
					if (mediaType.equalsIgnoreCase("app")) {
						final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(mediaKey, 0);
						if (appInfo != null) {
							String packageName = appInfo.packageName;
							filePath = appInfo.sourceDir;
							PackageInfo info = null;
							info = context.getPackageManager().getPackageInfo(packageName, 0);

							if (info != null) {
								SourceCache.CacheEntry source = SourceCache.getInstance().findEntry(packageName, info.versionCode);
								if (source != null) {
									inMedia = new MediaStream(new PackageContentStream(source.checksum, source.localPath, source.lastModified));

									DmLogger.debug(TAG, "Match WF list " + packageName + "(v." + info.versionCode + "), do ContentSub.");
								}
							}
						}
						break;
					}
					filePath = mediaKey;
				} while (false);

				// Media store items are resolved to a file path through the DATA column; an id
				// with no matching row leaves filePath null and gives 404.
				if (u != null) {
					try {
						c = context.getContentResolver().query(u, null, null, null, null);
						if (c != null && c.getCount() > 0) {
							c.moveToFirst();
							int idx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
							filePath = c.getString(idx);
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}

				if (filePath == null) {
					statusCode = 404;
					statusText = "Not Found";
				} else {
					if (inMedia == null)
						inMedia = new MediaStream(new FileContentStream(filePath));
					bytesSent = rangeStart;
					nFileLength = inMedia.getLength();
					inMedia.skip(rangeStart);
				}
			} else {
				statusCode = 404;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		int nStatus = TRANSFER_FAILED;
		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(nFileLength)) {
					return;
				}
				// rangeEnd has just been set by writeFileHeader, so for a 200 response this is the
				// full length, and for "bytes=100-199" it is 100 bytes.
				boolean f = copyRange(inMedia, rangeEnd - rangeStart + 1);
				if (f)
					nStatus = TRANSFER_DONE;
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {
			Log.e("Morgan", "sendError", e);

		} finally {
			try {
				if (inMedia != null)
					inMedia.close();
			} catch (IOException e) {
			}
			if (listener != null && session != null) {
				listener.onUpdate(nStatus, bytesSent, session);
			}
			session = null;
		}
	}

	/**
	 * Builds a micro thumbnail (or an app icon) as PNG bytes in memory and serves them as a file.
	 */
	private void serveThumbnail() {
		Bitmap thumb = null;
		ByteArrayInputStream inThumb = null;
		long nFileLength = 0;
		boolean shouldRecycle = true;
		try {
			if (mediaType.equalsIgnoreCase("video")) {
				long videoId = Long.parseLong(mediaKey);
				thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
			} else if (mediaType.equalsIgnoreCase("image")) {
				long imageId = Long.parseLong(mediaKey);
				thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
			} else if (mediaType.equalsIgnoreCase("app")) {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(mediaKey, 0);
				if (appInfo != null) {
					Drawable icon = appInfo.loadIcon(pm);
					if (icon instanceof BitmapDrawable)
						thumb = ((BitmapDrawable) icon).getBitmap();
				}
				// App icons are not recycled because the bitmap belongs to the drawable; media
				// store thumbnails are recycled once they are encoded.
				shouldRecycle = false;
			}

			if (thumb == null) {
				statusCode = 404;
				statusText = "Not Found";
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
				inThumb = new ByteArrayInputStream(baos.toByteArray());
				baos.close();
				// available() is read before the skip, so it gives the whole PNG size used in the
				// header.
				nFileLength = inThumb.available();
				inThumb.skip(rangeStart);
			}
		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		} finally {
			if (shouldRecycle && thumb != null && !thumb.isRecycled()) {
				thumb.recycle();
				thumb = null;
			}
		}

		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(nFileLength)) {
					return;
				}
				copyStream(inThumb);
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (inThumb != null)
					inThumb.close();
			} catch (IOException e) {
			}
		}
	}

	private void serveLocalFile() {
		MediaStream inMedia = null;
		long nFileLength = 0;
		try {
			// only a file offered to the requesting device is served
			if (!"".equals(mediaKey) && TransferDb.queryRecord(context, mediaType, userId, mediaKey, 2).recordId != -1) {
				// The decoded key is used directly as the file path.
				inMedia = new MediaStream(new FileContentStream(mediaKey));
				bytesSent = rangeStart;
				nFileLength = inMedia.getLength();
				inMedia.skip(rangeStart);
			} else {
				statusCode = 404;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = 404;
			statusText = "Not Found";
		}

		try {
			if (statusCode == 200 || statusCode == 206) {
				if (!writeFileHeader(nFileLength)) {
					return;
				}
				copyStream(inMedia);
			} else {
				writeErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (inMedia != null)
					inMedia.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends 8 KiB chunks, flushing each one, until end of stream; returns true at the end and
	 * false when cancelled. It adds to bytesSent but not to trafficBytes.
	 */
	private boolean copyStream(InputStream in) throws IOException {
		byte[] buff = new byte[1024 * 8];
		boolean success = false;
		while (true) {
			if (cancelled)
				break;

			long readed = in.read(buff, 0, buff.length);
			if (readed < 0) {
				success = true;
				break;
			}

			out.write(buff, 0, (int) readed);
			out.flush();

			bytesSent += readed;
		}

		return success;
	}

	/**
	 * Sends at most length bytes; returns true when they are all sent or the input ends early, and
	 * false when cancelled or given a negative length. For 20000 bytes it reads 8192, 8192, then
	 * 3616, and stops when length reaches 0.
	 */
	private boolean copyRange(InputStream in, long length) throws IOException {
		byte[] buff = new byte[1024 * 8];

		// The first progress update comes after 1.5 seconds, and later ones at most once per
		// second.
		long currentTime = System.currentTimeMillis() + 1500L;
		int seq = 0;
		while (true) {
			if (cancelled) {
				break;
			}
			if (length < 0)
				return false;

			long mustRead = buff.length;
			if (mustRead > length) {
				if (length == 0) { // the whole range is sent
					out.flush();
					return true;
				}
				mustRead = length;
			}

			long readed = in.read(buff, 0, (int) mustRead);
			if (readed < 0) {
				out.flush();
				return true;
			}
			out.write(buff, 0, (int) readed);

			// Flushes on the 1st, 101st, 201st chunk and so on, about every 800 KiB, instead of
			// after every chunk.
			if ((seq++ % 100) == 0)
				out.flush();

			bytesSent += readed;
			trafficBytes += readed;
			length -= readed;

			if (listener != null && System.currentTimeMillis() > currentTime) {
				currentTime = System.currentTimeMillis() + 1000L;
				if (session != null)
					listener.onUpdate(TRANSFER_DOING, bytesSent, session);
			}
		}
		return false;
	}

	/**
	 * Returns null when the root is gone or the file is unreadable, and the caller skips the
	 * entry. For root "/sdcard/Music" and path "/sdcard/Music/a/b.mp3" the item is named
	 * "Music/a/b.mp3".
	 */
	private DirFileHeader buildFileItem(String rootDir, String fpath, int seq) {
		File rootFile = new File(rootDir);
		if (!rootFile.exists()) {
			return null;
		}

		String fromName = rootFile.getName();
		String toName = fpath.substring(rootDir.length());
		if (toName.startsWith(File.separator)) {
			toName = fromName + toName;
		} else {
			toName = fromName + File.separator + toName;
		}
		File file = new File(fpath);
		if (!file.canRead()) {
			return null;
		}

		long fileLen = 0;
		if (file.isDirectory()) {
			// A length of -1 marks a directory for buildItemHeader.
			fileLen = -1;
		} else {
			fileLen = file.length();
		}
		return buildItemHeader(toName, fileLen, seq, 0);
	}

	/**
	 * A header with fileseq -1 and dirend set, written after the last item so the client knows the
	 * listing is complete.
	 */
	private DirFileHeader buildEndMarker() {
		JSONObject jdata = new JSONObject();
		try {
			jdata.put("filename", "none");
			jdata.put("filelength", 0);
			jdata.put("fileseq", -1);
			jdata.put("dirend", "1");
		} catch (JSONException e) {
		}
		return new DirFileHeader(jdata);
	}

	/**
	 * A negative fileLength flags a directory and is sent as 0; timestamp is added only when
	 * positive.
	 */
	private DirFileHeader buildItemHeader(String name, long fileLength, int seq, long timestamp) {
		JSONObject jdata = new JSONObject();
		try {
			if (fileLength < 0) {
				jdata.put("isdir", 1);
				fileLength = 0;
			}
			jdata.put("filename", name);
			// For the resumed entry the advertised length is what remains; a 5000-byte file
			// resumed at 1200 is announced as 3800 bytes.
			if (fileSeq == seq) {
				jdata.put("filelength", fileLength - rangeStart);
			} else {
				jdata.put("filelength", fileLength);
			}
			jdata.put("fileseq", seq);
			if (timestamp > 0) {
				jdata.put("timesnamp", timestamp);
			}
		} catch (JSONException e) {
		}
		return new DirFileHeader(jdata);

	}

	private FileInfoFactory.FileInfo resolvePushEntry(DmPushMessage message) {
		return FileInfoFactory.getFileInfo(context, message, null);
	}

	/**
	 * Same streaming protocol as serveIndexedFiles, but the items come from a cache of push
	 * messages for the key, and each is resolved to a file through FileInfoFactory.
	 */
	private void servePushFolder() {
		if (downloaderVersion < 2) {
			statusCode = 404;
			statusText = "Not Found";
		} else {
			FileInfoFactory.FileInfo cfi = null;
			MessageCache cfile = null;
			FileContentStream din = null;
			int totals = 0;
			String dirPath = "";
			if (listener != null) {
				session = listener.querySession(this);
			}
			if (session != null) {
				dirPath = mediaKey;
				cfile = new MessageCache();
				// openCache returns the number of cached messages, which bounds the sequence loop.
				totals = cfile.openCache(dirPath);
			} else {
				statusCode = 404;
				statusText = "Not Found";
			}

			boolean success = false;
			try {
				bytesSent = -1;

				if (statusCode == 200 || statusCode == 206) {
					if (!writeUploaderHeader()) {
						return;
					}
					// A fileSeq outside 1..totals sends only the end marker.
					if (fileSeq < 1 || fileSeq > totals) {
						success = true;
					} else {

						int nStart = fileSeq;

						for (int nSeq = nStart; !cancelled && nSeq <= totals; ++nSeq) {
							MessageCache.CachedMessage ci = cfile.readMessage(nSeq - 1);
							bytesSent = ci.getStartSize();
							if (nSeq == fileSeq)
								bytesSent += rangeStart;

							if (listener != null) {
								listener.onUpdate(TRANSFER_DOING, bytesSent, session);
							}
							cfi = resolvePushEntry(ci.getMessage());

							if (cfi == null) { // skip this item
								continue;
							}
							File file = new File(cfi.path);
							if (!file.exists()) {
								continue;
							}

							// The item name is the requested key joined with the resolved title,
							// and the message timestamp goes into the header.
							DirFileHeader df = buildItemHeader(dirPath + File.separator + cfi.title, file.length(), nSeq, ci.getMessage().getTimeSnamp());
							df.writeTo(out);

							if (!df.isDir()) {
								din = new FileContentStream(file);
								if (nSeq == fileSeq)
									din.skip(rangeStart);
								copyRange(din, din.getLength());
								if (din != null) {
									din.close();
									din = null;
								}
							}
						}
						success = true;
					}

					if (success) {
						DirFileHeader df = buildEndMarker();
						df.writeTo(out);
					}
				} else {
					writeUploaderHeader();
				}
			} catch (Exception e) {

			} finally {
				try {
					if (cfile != null) {
						// The message cache is committed whether or not the transfer succeeded.
						cfile.commit();
					}
					if (din != null)
						din.close();
				} catch (IOException e) {
				}

				if (listener != null && session != null) {
					listener.onUpdate(success ? TRANSFER_DONE : TRANSFER_FAILED, bytesSent, session);
				}
				session = null;
			}
		}
	}
}
