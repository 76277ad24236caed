/*
 * Queues thumbnail downloads and caps how many run at once at maxThread. addTask first looks for
 * an equal task (same url and filePath) in the pending list, then in the active list, and merges
 * the new sub-tasks into it. Otherwise it starts a ThumbDownloader thread right away if a slot is
 * free, or queues the task. The caller must report each end through onDownloadFinished so that
 * activeCount drops and the next pending task can start.
 */
package com.brivanix.sdk.file.download;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadManager
{
	private int maxThread;

	private Context context;

	private DownloadCallback callback;
	
	private List<ThumbTask> pendingTasks;
	
	private List<ThumbTask> activeTasks;

	private int activeCount;

	public DownloadManager(Context context,
			DownloadCallback callback,
			int maxCount)
	{
		this.callback = callback;
		pendingTasks = Collections.synchronizedList(new LinkedList<ThumbTask>());
		activeTasks = Collections.synchronizedList(new LinkedList<ThumbTask>());
		activeCount = 0;
		this.maxThread = maxCount;
		this.context = context;
	}

	public void setMaxThread(int count) 
	{
		maxThread = count;
		startPendingTasks();
	}
	
	public void addTask(ThumbTask info) {
		// Equality comes from ThumbTask.equals, so a task whose url or filePath is null never
		// matches a queued one and is always treated as new.
		int index = pendingTasks.indexOf(info);
		if(index >= 0) {
			ThumbTask existing = pendingTasks.get(index);
			for(DownloadInfo subInfo : info.subTasks) {
				if(!existing.subTasks.contains(subInfo)) {
					existing.subTasks.add(subInfo);
				}
			}
			return;
		}
		index = activeTasks.indexOf(info);
		if(index >= 0) {
			ThumbTask existing = activeTasks.get(index);
			for(DownloadInfo subInfo : info.subTasks) {
				if(!existing.subTasks.contains(subInfo)) {
					existing.subTasks.add(subInfo);
				}
			}
			return;
		}
		if(activeCount < maxThread) {
			startDownload(info);
			return;
		}
		
		// New waits go to the front and starts take index 0, so the newest pending task is served
		// first.
		pendingTasks.add(0, info);
	}

	private void startDownload(ThumbTask info) 
	{
		activeTasks.add(info);
		activeCount++;
		new ThumbDownloader(context, info, callback);
	}

	public void onDownloadFinished(ThumbTask info) {
		// The count only drops when the task was still tracked, so a finish reported after clear
		// does not push activeCount below zero.
		if(activeTasks.remove(info)) {
			activeCount--;
		}
		// Each finish starts at most one pending task; setMaxThread is the path that can fill
		// several slots at once.
		if(activeCount < maxThread && pendingTasks.size() > 0) {
			startDownload(pendingTasks.remove(0));
		}
	}

	private void startPendingTasks() 
	{
		while(activeCount < maxThread && pendingTasks.size() > 0) {
			startDownload(pendingTasks.remove(0));
		}
	}

	public void clear()
	{
		// Only the bookkeeping is reset; downloader threads that were already started keep
		// running.
		pendingTasks.clear();
		activeTasks.clear();
		activeCount = 0;
	}
}
