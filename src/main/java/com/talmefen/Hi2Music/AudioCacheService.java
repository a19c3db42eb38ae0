/*
 * Keeps a cache of downloaded audio files, with each item's status held in an AudioCacheMap and
 * the map written to and read from files by separate saver, loader and updater services. Requests
 * arrive as direct calls on the bound instance or as actions in onStartCommand. Downloads are
 * handed to FileDownloader, and their outcomes return as local broadcasts that the inner receivers
 * turn into map updates, outgoing broadcasts and release of the foreground state. A static table
 * keyed by filename passes AudioCacheMap objects between this service and those helper services. A
 * save runs when the map was used after the last save, and onCreate registers every receiver that
 * onDestroy later unregisters.
 */
package com.talmefen.Hi2Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener
{
	/**
	 * Static, so it outlives any one service instance. startSaving publishes the map here before
	 * starting the saver, and switchCache and the loader receiver read loaded maps back from here
	 * by filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // Stores maps by filenames. Begins with null, only instantiated when needed.

	LocalBroadcastManager broadcastManager; // Sends and receives the local broadcasts.

	private NotificationManager notificationManager; // To show download progress on status bar.
	private NotificationCompat.Builder notificationBuilder; // To build download progress notifications
	/**
	 * Raised by one for each download started in downloadFile and lowered once per finished,
	 * cancelled or failed download that was still pending. It is clamped at zero, and reaching
	 * zero triggers a save check and leaves the foreground.
	 */
	private int active; // Number of downloads keeping the service in the foreground.
	/**
	 * Null whenever nothing is pending: the receivers set it back to null as soon as it empties,
	 * and addPendingDownload creates it again on demand.
	 */
	private Set<String> pendingDownloads; // Set of URIs for which downloads are going on

	private AudioCacheSaverReceiver saverReceiver;
	private String currentSaveFilename; // Filename of the save underway.
	/**
	 * Compared against lastUseTime by isSaveNeeded; both start at zero, so no save is needed until
	 * something marks the cache as used.
	 */
	private long lastSaveTime; // System.currentTimeMillis() of when the last save was complete.

	private AudioCacheLoaderReceiver loaderReceiver; // Broadcast receiver
	private String currentLoadFilename; // Filename of the load underway.

	private FileDownloaderReceiver downloaderReceiver; // Receives FileDownloader broadcasts.

	private long lastUseTime; // System.currentTimeMillis() of when the current cacheMap was last used. Changes anytime a status changes or a map is loaded.
	private CacheEventListener.StatusListener statusListener; // Notified of cache status changes.

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Read and cleared by AudioCacheSaverReceiver once the save in progress ends, whatever its
	 * outcome; load also clears it when it starts that same filename.
	 */
	private String pendingLoadFilename = ""; // Filename of a map to load after the current save finishes.

	/**
	 * Attached to every map this service creates or switches to, so deletions reported by the map
	 * become a DELETED broadcast on success or an ERROR broadcast with a readable message on
	 * failure.
	 */
	private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean isDeleted)
		{
			if (isDeleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * This initializer runs before onCreate, which replaces the map if it is null or the shared
	 * EMPTY instance and then attaches mapStatusListener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener); // Store and manage ongoing cache status.

	String currentFilename = ""; // Filename of the cache map currently in use.

	/**
	 * Every status change counts as a use, so lastUseTime moves forward and the next isSaveNeeded
	 * check returns true. The change is broadcast with the status enum's name and the item key,
	 * then forwarded to statusListener when one is set.
	 */
	private CacheEventListener.StatusListener mapStatusListener = new CacheEventListener.StatusListener()
	{
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status)
		{
			lastUseTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.example.Hi2Music.extra.FILE", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Pass up.
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Null or empty filenames are ignored. A null map removes the filename's entry rather than
	 * storing it, which matters because ConcurrentHashMap rejects null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
	 * "notfound_" plus the filename. It returns false for an empty filename or a name never
	 * marked, and filename must not be null because its length is read first.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				result = prefs.getBoolean("notfound_" + filename, false);
		}
		return result;
	}

	/**
	 * Called whenever the last download ends and in onDestroy, so map changes made since the last
	 * completed save are written out.
	 */
	private void saveIfNeeded()
	{
		if (this.isSaveNeeded())
		{
			this.startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * A filename that is already being saved is skipped, so repeated requests during one save do
	 * not start a second saver. currentSaveFilename stays set until AudioCacheSaverReceiver sees
	 * that save's result, and the map is published to the static table first so the saver can
	 * fetch it from the FILENAME extra.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(currentSaveFilename))
		{
			Intent saver = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, map);
			saver.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
			currentSaveFilename = filename;
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/**
	 * Returns null for a null or empty filename, before the first putCacheMap has created the
	 * table, or when no map is stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			result = cacheMaps.get(filename);
		return result;
	}

	/**
	 * Same preferences file and key scheme that wasNotFound reads; apply writes the change
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * For example, a status change at 5000 ms after a save at 4000 ms gives true; a SAVED result
	 * received at 6000 ms makes it false until the next status change.
	 */
	private boolean isSaveNeeded()
	{
		return (lastUseTime > lastSaveTime);
	}

	/**
	 * Built once and then reused, so each caller sets the content text it needs. The channel id
	 * must match the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Being a set, a URI added twice is held once, so one removal clears it.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves the map currently in use under the given name, which may differ from currentFilename.
	 */
	final void save(String filename)
	{
		this.startSaving(filename, this.cacheMap);
	}

	/**
	 * A no-op once onDestroy has set cacheMap to null; setItemStatus and setItemKept behave the
	 * same way.
	 */
	public final void setItemProgress(String key, int percent)
	{
		if (this.cacheMap != null)
			this.cacheMap.setProgress(key, percent);
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (this.cacheMap != null)
			this.cacheMap.setStatus(key, status);
	}

	/**
	 * Sent for downloads finished both for the current map and through AudioCacheUpdater.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * If no map is stored for filename, a fresh empty map becomes current at once, is registered
	 * under that name, and a load is requested; nothing is merged in that case. Otherwise the
	 * stored map gets this service's listeners, takes in the current map's entries through
	 * mergeFrom when mergeOldMap is set and it is a different object, and becomes current.
	 * currentFilename follows in both cases.
	 */
	final void switchCache(String filename, boolean mergeOldMap)
	{
		AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = mapStatusListener;
			AudioCacheService.putCacheMap(filename, cacheMap);
			// Load the map from its file.
			load(filename);
		}
		else
		{
			newMap.deleteListener = mapDeleteListener;
			newMap.statusListener = mapStatusListener;
			if (mergeOldMap)
				if (cacheMap != null && newMap != cacheMap)
					newMap.mergeFrom(cacheMap);
			cacheMap = newMap;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already pending, when a download was started, or when the file
	 * is already cached and READY is reported. It returns false with no map, an empty URI, or no
	 * connectivity. A new download is started when overwrite is set, when the map has no entry, or
	 * when the recorded file is missing from disk; short-circuiting means getPath is only read for
	 * known entries.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent nextIntent)
	{
		boolean result = false;
		if (isPending(fromUri))
			result = true;
		else
		{
			if (cacheMap != null && fromUri != null && fromUri.length() > 0)
			{
				if (overwrite || !cacheMap.contains(fromUri) || !(new File(cacheMap.getPath(fromUri))).exists())
				{
					if (ConnectivityCheck.isConnected())
					{
						// Each download started puts the service in the foreground and adds one to
						// active; its end gives them back.
						Notification notification = getNotificationBuilder().setContentText("").build();
						active++;
						// Every download uses the same notification id, so the one foreground
						// notification is replaced rather than multiplied.
						startForeground(R.id.audio_download_notification, notification);
						// QUEUED goes through mapStatusListener, so starting a download also marks
						// the cache as used.
						cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
						File dir = new File(cacheMap.getDirectory());
						dir.mkdirs();
						String path = cacheMap.createPath(fromUri); // Recorded in the map, so the file can be deleted later.
						cacheMap.setFilePath(fromUri, path);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
						intent.putExtra("com.example.Hi2Music.extra.TO_PATH", cacheMap.getPath(fromUri));
						intent.putExtra("com.example.Hi2Music.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.example.Hi2Music.extra.AUTOPLAY", autoplay);
						// Lets the receivers tell whether a result belongs to the map that is
						// current when it arrives, since the map may be switched while the
						// download runs.
						intent.putExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.example.Hi2Music.extra.TIMESTAMP", System.currentTimeMillis());
						if (nextIntent != null)
							intent.putExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT", nextIntent);
						intent.putExtra("com.example.Hi2Music.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.example.Hi2Music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(intent);
						// Recorded after the download is started; isPending then makes repeated
						// requests for this URI return true without starting it again.
						addPendingDownload(fromUri);
						result = true;
					}
				}
				else
				{
					// Reached only when overwrite is false and the recorded file exists, so the
					// item is marked READY and the caller is told where it already lives.
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					Intent availableIntent = new Intent();
					availableIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.ALREADY_IN_CACHE");
					availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
					availableIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
					availableIntent.putExtra("com.example.Hi2Music.extra.TO_PATH", cacheMap.getPath(fromUri));
					broadcastManager.sendBroadcast(availableIntent);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Ignored when this filename is already loading; currentLoadFilename is cleared by
	 * AudioCacheLoaderReceiver once the loader reports back.
	 */
	final void load(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(currentLoadFilename))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
			currentLoadFilename = filename;
			startService(loader);
			// The filename is no more pending.
			if (filename.equals(pendingLoadFilename))
				pendingLoadFilename = "";
		}
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setItemKept(String key, boolean keep)
	{
		if (this.cacheMap != null)
			this.cacheMap.setKept(key, keep);
	}

	/**
	 * The FILE extra holds whatever key the caller passes, such as the item key from delete
	 * failures.
	 */
	final void broadcastErrorMessage(String filename, String message)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.Hi2Music.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.example.Hi2Music.extra.FILE", filename);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Null-safe on both the set and the URI, so it can be called before any download starts.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Never overwrites, never autoplays and passes no follow-up intent.
	 */
	public final boolean downloadIfAbsent(String fromUri)
	{
		return this.downloadFile(fromUri, false, false, null);
	}

	/**
	 * Requires connectivity and a map entry. It returns true whenever the map contains the URI,
	 * even when the path is empty and nothing is done. An existing file is deleted asynchronously
	 * and the item is reset in the callback; a missing file resets the item at once without a
	 * DELETED broadcast.
	 */
	public final boolean delete(String fromUri)
	{
		boolean result = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (ConnectivityCheck.isConnected())
			{
				if (cacheMap.contains(fromUri))
				{
					final String path = cacheMap.getPath(fromUri);
					final String key = fromUri;
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
							{
								@Override
								public final void onDeleteFinished(boolean success)
								{
									if (success)
									{
										// cacheMap is read when the callback runs, so it updates
										// whichever map is current at that moment.
										cacheMap.setKept(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, path);
									}
									else
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							});
							deleter.execute(path);
							result = true;
						}
						else
						{
							cacheMap.setKept(key, false);
							cacheMap.setStatus(key, CacheItem.Status.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Falls back to CacheItem.empty() rather than null when no map is held.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem result;
		if (this.cacheMap != null)
			result = this.cacheMap.getItem(key);
		else
			result = CacheItem.empty();
		return result;
	}

	public final boolean isDownloaded(String fromUri)
	{
		boolean result = false;
		if (this.cacheMap != null)
			result = this.cacheMap.isDownloaded(fromUri);
		return result;
	}

	public final boolean hasFile(String fromUri)
	{
		boolean result = false;
		if (this.cacheMap != null)
			result = this.cacheMap.contains(fromUri);
		return result;
	}

	/**
	 * Returns an empty string, not null, when no map is held.
	 */
	public final String getFilePath(String fromUri)
	{
		String result = "";
		if (this.cacheMap != null)
			result = this.cacheMap.getPath(fromUri);
		return result;
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A new binder is created for every bind and gives the client direct access to this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * broadcastManager is set first because the listeners and receivers created below send through
	 * it. On Android O and later the channel must exist before downloadFile posts a foreground
	 * notification. Each receiver is registered only if not already present, and clearing the
	 * in-progress save and load names keeps startSaving and load from being blocked by values left
	 * from an earlier run.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityCheck.setContext(this);

		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel audioCacheChannel;
			audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheChannel.setShowBadge(false);
			audioCacheChannel.enableLights(false);
			audioCacheChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheChannel);
		}

		// The status listener is attached even when an existing map is kept, so its changes reach
		// this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapDeleteListener);
		cacheMap.statusListener = mapStatusListener;

		// Prepare to receive files downloaded for the cache.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.Hi2Music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.Hi2Music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.Hi2Music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Prepare to broadcast out whenever a save operation called for is done.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.Hi2Music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.Hi2Music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.Hi2Music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				currentSaveFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.Hi2Music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.Hi2Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.Hi2Music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.Hi2Music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				currentLoadFilename = "";
			}
		}

		// Prepare to broadcast out whenever an update operation called for is done.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.Hi2Music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.Hi2Music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.Hi2Music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this instance does not see that save's
	 * result. Listeners are then detached because the map may still sit in the static table, and
	 * clearing cacheMap makes the public accessors no-ops.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			currentSaveFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			currentLoadFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the cache if it was used since the last save.
		saveIfNeeded();
		if (this.cacheMap != null)
		{
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	/**
	 * The intent and its action must be non-null, since the action is compared directly. START and
	 * SET_ITEM do nothing further. An empty FILENAME falls back to currentFilename, and if both
	 * are empty, save and load ignore the request. START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.Hi2Music.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.Hi2Music.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless the map was used after the last
			// save.
			boolean changedOnly = intent.getBooleanExtra("com.example.Hi2Music.extra.ONLY_IF_CHANGED", false);
			if (!changedOnly || isSaveNeeded())
				this.save(filename);
		}
		else if (action.equals("com.example.Hi2Music.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			this.load(filename);
		}
		else if (action.equals("com.example.Hi2Music.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.Hi2Music.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.Hi2Music.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.Hi2Music.extra.AUTOPLAY", false);
			PendingIntent next = intent.getParcelableExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, next);
		}
		else if (action.equals("com.example.Hi2Music.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
			this.delete(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind on later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished while a different map was current. SAVED runs the autoplay intent and reports
	 * the download. All three results release a unit of active only when the key is still pending,
	 * so a key that was already released is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.Hi2Music.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.Hi2Music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.Hi2Music.extra.PATH");
					// Start next activity if asked to do so.
					boolean autoplay = intent.getBooleanExtra("com.example.Hi2Music.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent next = intent.getParcelableExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT");
						if (next != null)
						{
							try
							{
								// A PendingIntent that was cancelled in the meantime is skipped
								// silently.
								next.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Clamped at zero so stray results cannot drive the count negative. The
						// save check runs before leaving the foreground, while the service still
						// holds foreground status.
						active--;
						if (active <= 0)
						{
							active = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
					else // Not pending here, but broadcast it out anyway.
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.example.Hi2Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.Hi2Music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						active--;
						if (active <= 0)
						{
							active = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.Hi2Music.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.Hi2Music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						active--;
						if (active <= 0)
						{
							active = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each FileDownloader result is acted on only when its AUDIO_CACHE_FILENAME matches the
	 * current map, or when the current map reports the URI as downloaded. On DOWNLOADED, a result
	 * that is not current is also passed to AudioCacheUpdater so the map it belongs to is updated.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (filename != null && filename.equals(currentFilename));
			if ("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloaded(fromUri)))
				{
					String toPath = intent.getStringExtra("com.example.Hi2Music.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Re-adding the URI covers downloads that were not started by this instance's
					// downloadFile.
					addPendingDownload(fromUri);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.example.Hi2Music.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUri))
					{
						final String toPath = intent.getStringExtra("com.example.Hi2Music.extra.TO_PATH");
						// A completed download is marked as kept before its status changes, so
						// listeners see the final state.
						cacheMap.setKept(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// Start next activity if asked to do so.
						boolean autoplay = intent.getBooleanExtra("com.example.Hi2Music.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent next = intent.getParcelableExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT");
							if (next != null)
							{
								try
								{
									next.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Computed before the removal below, because afterwards isPending would
						// report false for this URI.
						boolean wasPending = (isCurrent || isPending(fromUri));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasPending)
						{
							active--;
							if (active <= 0)
							{
								active = 0;
								saveIfNeeded();
								stopForeground(true);
							}
						}
					}
					// Can run after the block above when the current map also reported the URI as
					// downloaded. The original extras are copied and then overridden with the
					// filename, KEY and PATH that AudioCacheUpdater reads; its result comes back
					// to AudioCacheUpdaterReceiver.
					if (!isCurrent)
					{
						final String toPath = intent.getStringExtra("com.example.Hi2Music.extra.TO_PATH");
						if (filename != null && filename.length() > 0)
							if (fromUri != null && fromUri.length() > 0)
								if (toPath != null && toPath.length() > 0)
								{
									Intent updaterIntent = new Intent("com.example.Hi2Music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										updaterIntent.putExtras(intent.getExtras());
									updaterIntent.putExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME", filename);
									updaterIntent.putExtra("com.example.Hi2Music.extra.KEY", fromUri);
									updaterIntent.putExtra("com.example.Hi2Music.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
					}
				}
			}
			else if ("com.example.Hi2Music.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloaded(fromUri)))
				{
					long bytes = intent.getLongExtra("com.example.Hi2Music.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.Hi2Music.extra.TOTAL_BYTES", 0);
					String name = "";
					String toPath = intent.getStringExtra("com.example.Hi2Music.extra.TO_PATH");
					if (toPath != null)
					{
						// Takes the last path segment as the display name, trying '/' and then
						// '\\'. For example "/music/a/song.mp3" gives "song.mp3", and a path with
						// neither separator is used whole.
						int pos = toPath.lastIndexOf('/');
						if (pos < 0)
							pos = toPath.lastIndexOf('\\');
						if (pos >= 0)
						{
							pos++;
							name = toPath.substring(pos);
						}
						else
							name = toPath;
					}
					Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)bytes, false).build();
					// Uses the same id as startForeground, so it updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.Hi2Music.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloaded(fromUri)))
				{
					// The status is set even when the URI is not pending; only pending or current
					// downloads release a unit of active.
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						active--;
						if (active <= 0)
						{
							active = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.Hi2Music.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloaded(fromUri)))
				{
					// The error broadcast carries the downloader's message when there is one but
					// no FILE extra; otherwise broadcastError sends the generic form.
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.example.Hi2Music.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.example.Hi2Music.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
						broadcastError();
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						active--;
						if (active <= 0)
						{
							active = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The MERGE_AND_DELETE extra selects between two modes. In the plain mode, a loaded map
	 * becomes current. In the merge mode, a loaded file is folded into the current cache and then
	 * removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.Hi2Music.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", false))
					{
						boolean ok = false;
						// Switch to new map, keep old map, and merge, and delete its file.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap newMap = getCacheMap(filename);
							if (newMap != null)
							{
								newMap.deleteListener = mapDeleteListener;
								newMap.statusListener = mapStatusListener;
								if (newMap != cacheMap)
									if (cacheMap != null)
										newMap.mergeFrom(cacheMap);
								cacheMap = newMap;
								putCacheMap(currentFilename, cacheMap); // Store under the current filename.
								// The file should be removed.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public final void onDeleteFinished(boolean success)
										{
										}
									});
									deleter.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
								ok = true;
							}
						}
						if (ok)
						{
							lastUseTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load for a filename that is no longer current is ignored; only its
						// in-progress name is cleared, so the file can be loaded again.
						if (filename.equals(currentFilename))
						{
							// Switch to given map and register receivers.
							switchCache(filename, true);

							// Clearing it here keeps AudioCacheSaverReceiver from starting a
							// second load of the same file after a save.
							if (filename.equals(pendingLoadFilename))
								pendingLoadFilename = "";
							lastUseTime = System.currentTimeMillis(); // recently used.
							// Broadcast outgoing to interested parties outside this service.
							broadcastLoaded(filename);
							// Cleared last, so a later load of this filename can be started again.
							currentLoadFilename = "";
						}
						else if (filename.equals(currentLoadFilename))
							currentLoadFilename = "";
					}
				}
			}
			else if ("com.example.Hi2Music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				// Only the load in progress is reported; cancellations for other filenames are
				// dropped.
				if (filename != null && filename.equals(currentLoadFilename))
				{
					broadcastCancelled(filename);
					currentLoadFilename = "";
				}
			}
			else if ("com.example.Hi2Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				// In merge mode a missing file is recorded so wasNotFound reports it later; in the
				// plain mode only the load in progress produces an error broadcast.
				if (intent.getBooleanExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(currentLoadFilename))
					{
						broadcastError();
						currentLoadFilename = "";
					}
				}
			}
			else if ("com.example.Hi2Music.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				// Errors from merge-mode loads are ignored; the plain mode clears the load in
				// progress so it can be retried.
				if (!intent.getBooleanExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", false))
					if (filename != null && filename.equals(currentLoadFilename))
					{
						broadcastError();
						currentLoadFilename = "";
					}
			}
		}
	}

	/**
	 * Results for any filename other than the save in progress are ignored. Each of the three
	 * outcomes clears currentSaveFilename so a new save can start, then starts the load that was
	 * waiting, if any. Only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.Hi2Music.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				if (filename != null && filename.equals(currentSaveFilename))
				{
					// Taken when the result is received, which is what isSaveNeeded compares
					// against later status changes.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.Hi2Music.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					currentSaveFilename = "";
					// Load a map that was waiting for this save.
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						// load clears pendingLoadFilename itself when it starts; the assignment
						// after it also clears the name when load skips a file that is already
						// loading.
						load(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.example.Hi2Music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				if (filename != null && filename.equals(currentSaveFilename))
				{
					broadcastCancelled(filename);
					currentSaveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						load(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.example.Hi2Music.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.currentSaveFilename))
				{
					broadcastError();
					currentSaveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						load(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
}
