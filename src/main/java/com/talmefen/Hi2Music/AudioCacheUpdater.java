/*
 * Marks one URL as downloaded in a named map file, as a foreground IntentService. It uses the
 * in-memory map from AudioCacheService when there is one, otherwise the file on disk, otherwise a
 * fresh map. It then sets the record's path, kept flag and DOWNLOADED status and writes the file
 * back with AudioCacheSaver.writeMap. The result broadcast carries every extra of the request, so
 * the receiver can act on the finished download.
 */
package com.talmefen.Hi2Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a map file other than the current one (action SET_DOWNLOADED),
 * saves that file and broadcasts SAVED, CANCELLED or ERROR with all the request's extras. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 2; // Apart from the saver's, as both may run at once.

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Needed within seconds of startForegroundService on API 26+.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions get no broadcast but still reach stopForeground below.
		if ("com.example.Hi2Music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			String filename = intent.getStringExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.Hi2Music.extra.KEY");
			String path = intent.getStringExtra("com.example.Hi2Music.extra.PATH");
			String action;
			// Without all three there is no record to write, so the update is called off.
			if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
				action = "com.example.Hi2Music.AudioCacheUpdater.broadcast.CANCELLED";
			else
			{
				try
				{
					// The stored map is the newest copy. A file that was never saved starts a new
					// map.
					AudioCacheMap map = AudioCacheService.getCacheMap(filename);
					if (map == null)
					{
						try
						{
							map = AudioCacheLoader.readMap(this, filename);
						}
						catch (FileNotFoundException e)
						{
							map = new AudioCacheMap(null);
						}
					}
					// In this order a listener on the in-memory map hears the path and kept
					// changes before the final DOWNLOADED status.
					map.setFilePath(key, path);
					map.setKept(key, true);
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					AudioCacheSaver.writeMap(this, filename, map);
					action = "com.example.Hi2Music.AudioCacheUpdater.broadcast.SAVED";
				}
				catch (IOException | IllegalArgumentException e)
				{
					action = "com.example.Hi2Music.AudioCacheUpdater.broadcast.ERROR";
				}
			}
			// The receiver reads KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT from the request.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copies the request's whole extras bundle, so AUDIO_CACHE_FILENAME, KEY and PATH come
			// back unchanged.
			broadcastIntent.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		// Runs for every action, since onStartCommand raised the notification for every start.
		stopForeground(true);
	}
}
