/*
 * Loads one saved cache map on the IntentService worker thread. It reads the FILENAME extra,
 * deserialises the file through readMap and AudioCacheMap.read, registers the result with
 * AudioCacheService.putCacheMap, and reports the outcome as a local broadcast. Requests are
 * handled one at a time in arrival order. MERGE_AND_DELETE is passed back unchanged, so the
 * receiver decides what to do with the loaded map.
 */
package com.talmefen.Hi2Music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file FILENAME into AudioCacheService's store, then
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Also used by AudioCacheUpdater. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap readMap(Context context, String filename) throws IOException
	{
		// The stream is closed in the finally block even when read throws, for example with an
		// EOFException from a truncated file.
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			return AudioCacheMap.read(in);
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.Hi2Music.extra.FILENAME");
		// Read only to echo it back in the result broadcast; it is false when absent.
		boolean mergeAndDelete = intent.getBooleanExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", false);
		String action;
		// Without a filename there is nothing to open, so the request is called off.
		if (filename == null || filename.length() == 0)
			action = "com.example.Hi2Music.AudioCacheLoader.broadcast.CANCELLED";
		else
		{
			try
			{
				// Stored before the broadcast, since the receiver looks the map up by filename.
				AudioCacheService.putCacheMap(filename, readMap(this, filename));
				action = "com.example.Hi2Music.AudioCacheLoader.broadcast.LOADED";
			}
			catch (FileNotFoundException e)
			{
				action = "com.example.Hi2Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// A short file or an unknown status name.
				action = "com.example.Hi2Music.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", mergeAndDelete);
		// Local broadcasts stay inside the app, and receivers match on the action and the DEFAULT
		// category.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
