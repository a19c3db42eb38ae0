/*
 * Persists one cache map as a foreground IntentService. Each start raises a foreground
 * notification. The worker thread then fetches the map that AudioCacheService holds under
 * FILENAME, serialises it with writeMap, and broadcasts the outcome locally before leaving the
 * foreground. AudioCacheUpdater reuses writeMap and buildNotification to write the same format.
 */
package com.talmefen.Hi2Music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map stored in AudioCacheService under FILENAME to the app's private file of that
 * name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService
{
	// Not the id of the player's, the updater's or the download notification, so stopping here leaves those alone.
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification that the cache services show while in the foreground, on the channel
	 * AudioCacheService creates.
	 */
	static Notification buildNotification(Context context)
	{
		// The channel id must match the one AudioCacheService registers; from API 26 on, a
		// notification posted to an unregistered channel is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}

	/**
	 * Also used by AudioCacheUpdater. An existing file is replaced.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// Closing in finally flushes the buffer. If that close fails, the IOException reaches the
		// caller and becomes ERROR.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try
		{
			map.write(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForegroundService needs startForeground within seconds on API 26+, so it is called
		// for each start rather than when the queued work is reached.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
		// The map comes from memory, not from disk, so it must be stored with AudioCacheService
		// before the save is requested.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action;
		// No stored map means nothing to write, so the save is called off.
		if (map == null)
			action = "com.example.Hi2Music.AudioCacheSaver.broadcast.CANCELLED";
		else
		{
			try
			{
				writeMap(this, filename, map);
				action = "com.example.Hi2Music.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
			{
				action = "com.example.Hi2Music.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		// true also removes the notification. IntentService stops the service itself once its
		// queue is empty.
		stopForeground(true);
	}
}
