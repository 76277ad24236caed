/*
 * Holds cache entries that are matched by URL, with one lazily created shared instance that
 * getInstance hands out. findEntry scans the list under its lock and returns the first entry for a
 * URL whose version is at least the one asked for.
 */
package com.brivanix.sdk.file.hosting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceCache {

	public static class CacheEntry {

		public String url;
		public int version;
		public String localPath;
		public String checksum;
		public long lastModified;

		/**
		 * Only url feeds the hash and equality, so two entries with the same URL but different
		 * versions or paths count as equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheEntry other = (CacheEntry) obj;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}

	}

	private List<CacheEntry> entries;
	private static SourceCache instance = null;

	public SourceCache() {
		entries = new ArrayList<CacheEntry>();
	}

	/**
	 * The method is synchronized on the class, so concurrent first calls create only one shared
	 * instance. The constructor is public, so other separate caches can still be made.
	 */
	public synchronized static SourceCache getInstance() {
		if (instance == null) {
			instance = new SourceCache();
		}
		return instance;
	}

	/**
	 * Entries are checked in list order. If the list holds version 3 for a URL, a request for
	 * version 2 or 3 returns it, a request for 4 skips it, and null comes back when nothing
	 * qualifies.
	 */
	public CacheEntry findEntry(String srcUrl, int srcVer) {
		synchronized (entries) {
			Iterator<CacheEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				CacheEntry entry = iterator.next();
				if (entry.url.equals(srcUrl)) {
					if (entry.version >= srcVer) {
						return entry;
					}
				}
			}
			return null;
		}
	}
}
