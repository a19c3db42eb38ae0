/*
 * A store of download records keyed by URL, where each CacheItem holds a status, a kept flag, a
 * file path and a progress value. Every read and write takes the object lock. Setters notify
 * statusListener only after releasing it, so listeners run without the lock held. mergeFrom
 * snapshots the other map under that map's own lock before copying. write and read define the
 * binary format that the loader, saver and updater services share.
 */
package com.talmefen.Hi2Music;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache records keyed by the URL each file was downloaded from. Every change made through a
 * setter is reported to statusListener. The records are written to and read from a stream as a
 * record count followed by the records.
 */
public class AudioCacheMap
{
	/**
	 * Told the outcome of deleting a file that belongs to a record.
	 */
	public interface DeleteResultListener
	{
		void onDeleteResult(String key, String path, boolean isDeleted);
	}

	/**
	 * Stands for "no map". It has no listeners.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * May be null. When it is set, it receives the key and the record's current status after any
	 * setter changes a record.
	 */
	public CacheEventListener.StatusListener statusListener;
	public DeleteResultListener deleteListener;

	// Guarded by this map's lock: the saver writes it out and the sync task reads it on their own
	// threads while the main thread changes it.
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The app's folder for downloads in the shared music folder, so the files stay reachable by
	 * other players.
	 */
	public String getDirectory()
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return new File(music, "Hi2Music").getAbsolutePath();
	}

	/**
	 * The same URL always gives the same path, so a new download replaces the old file. The hash
	 * of the whole URL keeps apart URLs that end in the same name.
	 */
	public String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null)
			name = "";
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * True for any record, even one without a file path.
	 */
	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True when the record's file was downloaded: kept, or DOWNLOADED and not yet confirmed on disk.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		// kept takes precedence: a kept record counts as downloaded whatever its status is.
		return (item != null && (item.kept || item.status == CacheItem.Status.DOWNLOADED));
	}

	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key gives an empty path, not null, so callers can test length().
		return (item != null ? item.fileName : "");
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item.status : CacheItem.Status.NONE);
	}

	/**
	 * The stored record itself, not a copy. An unknown key gives a fresh empty record.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Fields changed directly on a returned stored record are not reported to statusListener
		// and are made outside the lock.
		return (item != null ? item : CacheItem.empty());
	}

	// Each setter creates the record when the key is new, since a download is queued before its
	// path is set. Listeners are told outside the lock, and only of real changes.

	public void setStatus(String key, CacheItem.Status status)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = items.get(key);
			// A new key always counts as a change, so the first status set on it is reported even
			// when it equals a fresh record's default.
			changed = (item == null || item.status != status);
			if (item == null)
				item = add(key);
			item.status = status;
		}
		if (changed)
			tell(key, status);
	}

	public void setKept(String key, boolean kept)
	{
		boolean changed;
		CacheItem.Status status;
		synchronized (this)
		{
			CacheItem item = items.get(key);
			changed = (item == null || item.kept != kept);
			if (item == null)
				item = add(key);
			item.kept = kept;
			status = item.status;
		}
		if (changed)
			tell(key, status);
	}

	public void setProgress(String key, int percent)
	{
		boolean changed;
		CacheItem.Status status;
		synchronized (this)
		{
			CacheItem item = items.get(key);
			changed = (item == null || item.progress != percent);
			if (item == null)
				item = add(key);
			item.progress = percent;
			status = item.status;
		}
		if (changed)
			tell(key, status);
	}

	public void setFilePath(String key, String path)
	{
		boolean changed;
		CacheItem.Status status;
		synchronized (this)
		{
			CacheItem item = items.get(key);
			changed = (item == null || !item.fileName.equals(path));
			if (item == null)
				item = add(key);
			item.fileName = path;
			status = item.status;
		}
		if (changed)
			tell(key, status);
	}

	/**
	 * Copies in the records of other whose keys this map lacks. Records already here win. Copies
	 * are taken so that the two maps do not share records. Listeners are not told.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		synchronized (other)
		{
			// The copy is taken under other's lock, and that lock is released before this map's
			// lock is taken. The two locks are never held together, so two maps merging into each
			// other cannot deadlock.
			others = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				// If both maps hold key K, this map's record for K stays unchanged and other's
				// record is dropped.
				if (!items.containsKey(entry.getKey()))
				{
					CacheItem from = entry.getValue();
					CacheItem item = add(entry.getKey());
					item.kept = from.kept;
					item.fileName = from.fileName;
					item.status = from.status;
					item.progress = from.progress;
				}
			}
		}
	}

	/**
	 * Writes an int count, then per record: key (UTF), status name (UTF), kept (boolean), file path
	 * (UTF) and progress (int).
	 */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// The lock is held for the whole write, so the count always matches the number of records
		// that follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.kept);
			out.writeUTF(item.fileName);
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads what write wrote into a new map without listeners. An unknown status name throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// A negative count reads no records, and a count larger than the records present ends in
		// an EOFException.
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// A key repeated in the stream keeps only its last record, since add replaces by key.
			CacheItem item = map.add(in.readUTF());
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.kept = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	/**
	 * Called only with this map's lock held, or on a map not yet shared, as in read.
	 */
	private CacheItem add(String key)
	{
		CacheItem item = new CacheItem();
		items.put(key, item);
		return item;
	}

	private void tell(String key, CacheItem.Status status)
	{
		// The field is read once into a local, so the same listener is both checked and called
		// even if the field changes in between.
		CacheEventListener.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}
}
