/*
 * Runs as a started service that downloads files over HTTP on a single worker thread and reports
 * each request through local broadcasts. onStartCommand records each request as a Download in
 * downloads, keyed by source URI, and queues it; a CANCEL start only flags the matching Download.
 * Each Download removes itself from the map when done and stops the service once the map is empty,
 * using the newest start id so that a start arriving meanwhile keeps it alive. Both the map and
 * lastStartId are touched only under the lock of downloads.
 */
package com.talmefen.Hi2Music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI,
 * whether queued or running, and removes the partial file.
 */
public class FileDownloader extends Service
{
	private static final long PROGRESS_INTERVAL = 500; // ms between PROGRESS broadcasts, so the notification is not flooded.

	// One worker keeps later requests queued, which is what QUEUED shows in the cache map, and
	// leaves the main thread free to take CANCEL.
	private ExecutorService worker;
	private final HashMap<String, Download> downloads = new HashMap<>(); // Queued and running, by FROM_URI. Guarded by its own lock.
	private int lastStartId; // Guarded by the lock of downloads.

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Made here so onDestroy shuts down the same executor; shutdown lets tasks already
		// submitted finish but refuses new ones.
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL carries the same FROM_URI as the request it stops; any other non-null action
		// starts nothing and only reaches the empty-map check.
		String action = intent.getAction();
		String fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
		synchronized (downloads)
		{
			// Set under the lock, so a worker that finds the map empty cannot stop the service
			// with this start's id before its download is added.
			lastStartId = startId;
			if ("com.example.Hi2Music.FileDownloader.action.CANCEL".equals(action))
			{
				Download download = downloads.get(fromUri);
				if (download != null)
					download.cancelled = true;
			}
			else if (action == null) // Download requests carry no action.
			{
				Download download = new Download(intent);
				// A second request for the same URI replaces the map entry; the earlier Download
				// still runs from the queue, but a CANCEL then reaches only the newer one.
				downloads.put(fromUri, download);
				worker.execute(download);
			}
			// A request that started nothing must not keep the service alive.
			if (downloads.isEmpty())
				stopSelf(startId);
		}
		// If the process is killed, the system does not recreate the service for these requests,
		// so queued and running downloads are dropped rather than resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	/**
	 * One request. Runs on the worker thread. Broadcasts are sent from there too, since
	 * LocalBroadcastManager takes them from any thread and delivers them on the main one.
	 */
	private final class Download implements Runnable
	{
		private final String fromUri;
		private final String toPath;
		private final String acceptHeader;
		private final ArrayList<String> unacceptableMimeTypes;
		private final String cacheFilename;
		private final boolean autoplay;
		private final PendingIntent autoplayIntent;

		volatile boolean cancelled; // Set on the main thread, checked between reads.

		/**
		 * Every extra is copied now because the Intent is not kept; a missing extra leaves null,
		 * or false for AUTOPLAY.
		 */
		Download(Intent intent)
		{
			fromUri = intent.getStringExtra("com.example.Hi2Music.extra.FROM_URI");
			toPath = intent.getStringExtra("com.example.Hi2Music.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.example.Hi2Music.extra.ACCEPT_HEADER");
			unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.Hi2Music.extra.UNACCEPTABLE_MIME_TYPES");
			cacheFilename = intent.getStringExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME");
			autoplay = intent.getBooleanExtra("com.example.Hi2Music.extra.AUTOPLAY", false);
			autoplayIntent = intent.getParcelableExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT");
		}

		@Override
		public void run()
		{
			// A request cancelled while still queued never opens a connection and reports only
			// CANCELLED.
			if (cancelled)
				broadcast("com.example.Hi2Music.FileDownloader.broadcast.CANCELLED");
			else
				download();
			synchronized (downloads)
			{
				// Removed only if a newer request for the same URI has not taken the entry.
				if (downloads.get(fromUri) == this)
					downloads.remove(fromUri);
				// Ignored by the system when a later start arrived, so new requests are not lost.
				if (downloads.isEmpty())
					stopSelf(lastStartId);
			}
		}

		private void download()
		{
			// DOWNLOADING goes out before connecting, so listeners see the state change even when
			// the connection then fails with ERROR.
			broadcast("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADING");
			File file = new File(toPath);
			boolean opened = false; // Once true, a failure must not leave the file behind.
			HttpURLConnection connection = null;
			try
			{
				// openConnection does not contact the server yet; getResponseCode below sends the
				// request, so the Accept header must be set before that call.
				connection = (HttpURLConnection)new URL(fromUri).openConnection();
				if (acceptHeader != null && acceptHeader.length() > 0)
					connection.setRequestProperty("Accept", acceptHeader);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					// Any code other than 200 is refused before the file is opened, so there is
					// nothing to delete.
					broadcastError(getString(R.string.file_download_http_error, code));
					return;
				}
				// Servers often answer a missing file with an HTML page, which must not be
				// cached as audio. Parameters such as "; charset=utf-8" are left out.
				String contentType = connection.getContentType();
				if (contentType != null && unacceptableMimeTypes != null)
				{
					// For example "Text/HTML; charset=utf-8" becomes "text/html", which must then
					// match a list entry exactly; Locale.US keeps the lowercasing the same in
					// every locale.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptableMimeTypes.contains(mimeType))
					{
						broadcastError(getString(R.string.file_download_refused_type, mimeType));
						return;
					}
				}
				long totalBytes = connection.getContentLength(); // -1 when the server does not say.
				InputStream in = connection.getInputStream();
				try
				{
					// Opening truncates any earlier file at toPath, which is why every failure
					// from here on deletes it.
					OutputStream out = new FileOutputStream(file);
					opened = true;
					try
					{
						byte[] buffer = new byte[8192];
						long bytes = 0;
						long lastProgressTime = 0;
						int count;
						// cancelled is checked before each read, so after a cancel at most the
						// chunk already being read is still written.
						while (!cancelled && (count = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, count);
							bytes += count;
							long now = System.currentTimeMillis();
							// lastProgressTime starts at 0, so the first chunk always reports;
							// after that, chunks at 200 ms and 400 ms are skipped and one at 600
							// ms reports, carrying all bytes written so far.
							if (now - lastProgressTime >= PROGRESS_INTERVAL)
							{
								lastProgressTime = now;
								// totalBytes passes through as -1 when the length is unknown, so a
								// receiver cannot derive a percent from it in that case.
								broadcastProgress(bytes, totalBytes);
							}
						}
					}
					finally
					{
						// Both streams are closed before the cancel check below, so the file is no
						// longer held open when it is deleted.
						out.close();
					}
				}
				finally
				{
					in.close();
				}
				// A cancel during the copy ends the loop normally rather than by exception, so the
				// partial file is removed here.
				if (cancelled)
				{
					file.delete();
					broadcast("com.example.Hi2Music.FileDownloader.broadcast.CANCELLED");
				}
				else
					broadcast("com.example.Hi2Music.FileDownloader.broadcast.DOWNLOADED");
			}
			catch (IOException e)
			{
				// A partial file would later pass for a cached one.
				if (opened)
					file.delete();
				// A request that was cancelled before the failure reports CANCELLED rather than
				// ERROR.
				if (cancelled)
					broadcast("com.example.Hi2Music.FileDownloader.broadcast.CANCELLED");
				else
					broadcastError(e.getLocalizedMessage());
			}
			finally
			{
				// Runs on every path, including the early returns for a bad response code or a
				// refused type.
				if (connection != null)
					connection.disconnect();
			}
		}

		/**
		 * Every broadcast carries what FileDownloaderReceiver needs to find the request again.
		 */
		private Intent createBroadcast(String action)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.TO_PATH", toPath);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.AUTOPLAY", autoplay);
			// Left out, rather than stored as null, when the request carried none.
			if (autoplayIntent != null)
				broadcastIntent.putExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT", autoplayIntent);
			return broadcastIntent;
		}

		private void broadcast(String action)
		{
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(createBroadcast(action));
		}

		private void broadcastProgress(long bytes, long totalBytes)
		{
			Intent broadcastIntent = createBroadcast("com.example.Hi2Music.FileDownloader.broadcast.PROGRESS");
			// Both are longs, so receivers must read them with getLongExtra.
			broadcastIntent.putExtra("com.example.Hi2Music.extra.PROGRESS_BYTES", bytes);
			broadcastIntent.putExtra("com.example.Hi2Music.extra.TOTAL_BYTES", totalBytes);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent);
		}

		private void broadcastError(String message)
		{
			Intent broadcastIntent = createBroadcast("com.example.Hi2Music.FileDownloader.broadcast.ERROR");
			// message can be null, since getLocalizedMessage returns null for an exception without
			// a message.
			broadcastIntent.putExtra("com.example.Hi2Music.extra.ERROR_MESSAGE", message);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent);
		}
	}
}
