/*
 * Holds the record kept for one URL as public fields that callers read and change directly; a new
 * record starts with status NONE, progress 0 and no file assigned.
 */
package com.talmefen.Hi2Music;

/**
 * The record that a cache map keeps for one URL: its status, whether its download is kept, where
 * the file is and how far it was played.
 */
public class CacheItem
{
	/**
	 * Download states (NONE to ERROR) and play states (PLAYING to STOPPED) share one field, so an
	 * item shows whichever happened last.
	 */
	public enum Status
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	public boolean kept; // True while the downloaded file is held in the cache.
	public String fileName = ""; // Path of the local file. Empty when none was assigned.
	/**
	 * Starts at NONE, so an item that was never queued shows neither a download state nor a play
	 * state.
	 */
	public Status status = Status.NONE;
	public int progress; // Percent.

	/**
	 * A new record each time, so a caller that changes the fields does not change what others get.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
