/*
 * Downloads one thumbnail for a ThumbTask on its own thread, which the constructor starts. run
 * holds a partial wake lock and downloads through a raw-socket HttpRequester. It then reports the
 * result to callback.onItemResult and adds the byte count to a DmTransferManager traffic slot
 * chosen by network type. downloadFile follows redirects, writes the body to a ".dm" temp file
 * beside the target, checks that the file decodes as an image, and only then renames it into
 * place.
 */
package com.brivanix.sdk.file.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import com.brivanix.sdk.common.transfer.DmTransferManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ThumbDownloader implements Runnable
{
	private DownloadCallback callback;

	private ThumbTask info;

	private Context context;

	private Thread thread;

	private long downloadedBytes;

	public ThumbDownloader(Context context, ThumbTask info, DownloadCallback callback)
	{
		this.info = info;
		this.callback = callback;
		this.context = context;
		// All fields are assigned before start, so run sees them set.
		thread = new Thread(this);
		thread.start();
	}

	protected HttpRequester createHttpClient()
	{
		HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		ConnManagerParams.setTimeout(params, 60000);
		// true selects the socket path, which reads only the two 10000 ms timeouts; the
		// ConnManagerParams timeout is never read there.
		return new HttpRequester(params, true);
	}

	@Override
	public void run()
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = null;
		try
		{
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DmThumbThread");
			wakeLock.acquire();
			int network = info.resolveNetworkType(context);
			downloadedBytes = 0L;
			boolean ret = downloadFile(info);
			// The callback runs on this download thread and before the traffic accounting.
			callback.onItemResult(info, ret);
			// Network values 3, 1 and 2 each fill a different argument slot of trafficInc, and any
			// other value records nothing.
			if (network == 3)
			{
				DmTransferManager.trafficInc(context, 0L, 0L, 0L, 0L, 0L, downloadedBytes);
				return;
			}
			if (network == 1)
			{
				DmTransferManager.trafficInc(context, 0L, 0L, 0L, downloadedBytes, 0L, 0L);
				return;
			}
			if (network == 2)
			{
				DmTransferManager.trafficInc(context, 0L, downloadedBytes, 0L, 0L, 0L, 0L);
				return;
			}
		}
		finally
		{
			if (wakeLock != null)
			{
				// Releasing in finally frees the lock even if the download or the callback throws.
				wakeLock.release();
			}
		}
	}

	public boolean downloadFile(ThumbTask task)
	{
		File fileOrg = new File(task.filePath);
		if (fileOrg.exists())
		{
			// An existing target file counts as success with no network traffic, so
			// downloadedBytes stays 0.
			return true;
		}

		HttpRequester httpclient = createHttpClient();
		String addrUrl = task.getResolvedUrl();
		HttpGet httpget = null;
		try
		{
			// rdCnt rises on each redirect response. The eighth gives 8 > 7 and stops, so at most
			// seven redirects are followed.
			int maxRedirect = 7;
			int rdCnt = 0;
			while (true)
			{
				if (httpget != null)
				{
					httpget.abort();
				}
				try
				{
					httpget = new HttpGet(addrUrl);
				}
				catch (IllegalArgumentException e)
				{
					break;
				}
				HttpResponseWrapper response = null;
				try
				{
					response = httpclient.execute(httpget);
				}
				catch (Exception e)
				{
					break;
				}
				int statusCode = response.getStatusCode();
				// Only these four codes count as redirects; any other code apart from 200 or 206
				// fails at the next check.
				if (statusCode == 301 || statusCode == 302 || statusCode == 303
						|| statusCode == 307)
				{
					Header header = response.getHeader("Location");
					rdCnt += 1;
					if (header == null)
					{
						break;
					}
					if (rdCnt > maxRedirect)
					{
						break;
					}
					try
					{
						addrUrl = new URI(addrUrl).resolve(new URI(header.getValue()))
								.toString();
						continue;
					}
					catch (URISyntaxException e)
					{
						break;
					}
				}
				else
				{
					if ((statusCode != 200) && (statusCode != 206))
					{
						break;
					}
					InputStream is = response.openContent();
					if (is == null)
					{
						break;
					}
					// The body goes to a temp file first, so the target path only ever holds a
					// complete file that passed the image check.
					String tmpPath = task.filePath + ".dm";
					File fileExtDm = new File(tmpPath);
					BufferedOutputStream os = null;
					boolean bSuccess = false;
					try
					{
						os = new BufferedOutputStream(new FileOutputStream(tmpPath));
						byte buffer[] = new byte[2048];
						int len = 0;
						// With a Content-Length, LimitedInputStream returns -1 at the limit;
						// without one, reading lasts until the socket stream ends.
						while ((len = is.read(buffer)) != -1)
						{
							downloadedBytes += len;
							os.write(buffer, 0, len);
						}
					}
					catch (Exception e)
					{
						if (os != null)
						{
							try
							{
								os.flush();
								os.close();
							}
							catch (IOException e1)
							{
							}
						}
						// A partial temp file is deleted so a later attempt starts fresh.
						fileExtDm.delete();
						break;
					}
					if (os != null)
					{
						try
						{
							os.flush();
							os.close();
						}
						catch (IOException e)
						{
							fileExtDm.delete();
							break;
						}
					}
					bSuccess = true;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// inJustDecodeBounds reads only the image size, and an outWidth or outHeight
					// of -1 means the file is not a decodable image.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fileExtDm.getAbsolutePath(), options);
					if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
					{
						bSuccess = false;
					}
					else
					{
						if (!fileExtDm.renameTo(fileOrg))
						{
							bSuccess = false;
						}
					}
					if (bSuccess)
					{
						return true;
					}
					// The temp file is removed when the image check or the rename fails.
					fileExtDm.delete();
					break;				
				}
			}

		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (httpget != null)
			{
				// The last request is aborted on every exit path, including a successful return.
				httpget.abort();
			}
		}
		// Every break out of the loop, and every caught exception, ends here as failure.
		return false;
	}
}
