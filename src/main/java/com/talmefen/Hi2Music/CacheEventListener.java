/*
 * Declares the callback through which download cache changes reach a listener, one call per item
 * with its key and new status.
 */
package com.talmefen.Hi2Music;

/**
 * Marks a receiver of download cache events. Status changes of single items arrive through the
 * nested StatusListener.
 */
public interface CacheEventListener
{
	/**
	 * Told of each change to an item of a cache map. filename carries the item's key, which is the
	 * URL it was downloaded from.
	 */
	interface StatusListener
	{
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
