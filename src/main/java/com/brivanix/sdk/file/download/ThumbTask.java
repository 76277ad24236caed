/*
 * Describes one thumbnail fetch: source url, destination filePath, a network type and the
 * DownloadInfo sub-tasks that wait on it. DownloadManager relies on its equality to merge
 * duplicate requests. ThumbDownloader reads the url and network through getResolvedUrl and
 * resolveNetworkType.
 */
package com.brivanix.sdk.file.download;

import android.content.Context;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.model.NetworkUtil;

import java.util.LinkedList;
import java.util.List;

public class ThumbTask
{
	public String url;
	
	public String filePath;
	
	public List<DownloadInfo> subTasks;
	
	public int network;
	
	public ThumbTask()
	{
		network = 0;
		subTasks = new LinkedList<DownloadInfo>();
	}
	
	public String getResolvedUrl() 
	{
		// When DmTransferManager classes the network as zapya, NetworkUtil rewrites the url;
		// otherwise it is used unchanged.
		return DmTransferManager.isZapyaNetwork(network) ? NetworkUtil.convertZapyaUrl(url) : url;
	}
	
	int resolveNetworkType(Context context) 
	{
		return NetworkUtil.resolveNetworkType(network, null, context);
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// The hash uses only url, which agrees with equals, because equal tasks always share a
		// url.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThumbTask other = (ThumbTask) obj;
		// A null url or filePath makes a task equal only to itself, so such tasks never merge in
		// DownloadManager.
		if (url == null) 
			return false;
		if (!url.equals(other.url))
			return false;
		
		if (filePath == null) 
			return false;
		if (!filePath.equals(other.filePath))
			return false;
		
		return true;
	}
}
