/*
 * Drives the audio cache through the screen's context-menu groups against a LocalHttpServer that
 * serves a temporary folder, then checks cache status, files on storage and the saved map. setUp
 * writes a 64 KiB wav and an HTML page, starts the server and saves a two-row remote playlist
 * under Audio529540_playlist.json before any test launches the screen. choose delivers a menu item
 * and then runs the services. await polls because FileDownloader finishes on its own thread.
 * status reads the cache service's in-memory map, while saved reads audio_cache.dat from storage,
 * so the two can disagree until a save happens.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.talmefen.Hi2Music.stubs.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The download cache as the screen's context groups 11-19 drive it, against a local file host.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
  /**
   * A fresh folder for each test; its root is what the server serves, so a.wav and page.html are
   * reachable by name under baseUrl.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private LocalHttpServer server;
  private ServiceHost host;
  private Audio529540 activity;
  private String wav, html;

  @Before
  public void setUp() throws Exception
  {
    // 64 * 1024 zero bytes, the length that the download test asserts on the cached file.
    Files.write(folder.newFile("a.wav").toPath(), new byte[64 * 1024]);
    Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
    server = new LocalHttpServer(folder.getRoot());
    server.start();
    wav = server.baseUrl() + "/a.wav";
    html = server.baseUrl() + "/page.html";
    host = new ServiceHost();
    Playlist playlist = new Playlist();
    // Row 0 is the wav and row 1 the HTML page; every choose and row click below addresses them by
    // those positions.
    playlist.id = "Audio529540/remote";
    playlist.items.add(new AudioItem(wav, "A", "", AudioItem.Source.REMOTE));
    playlist.items.add(new AudioItem(html, "Page", "", AudioItem.Source.REMOTE));
    // Written to the app's private file store before launch, so the screen starts on these two
    // rows.
    try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio529540_playlist.json", Context.MODE_PRIVATE)))
    {
      new Playlist.PlaylistFile(playlist).write(out);
    }
  }

  @After
  public void tearDown()
  {
    // @After runs even when a test fails, so the server is always stopped.
    server.stop();
  }

  private void launch()
  {
    activity = host.launch().get();
  }

  private AudioCacheService cache()
  {
    return host.get(AudioCacheService.class);
  }

  /**
   * Builds a menu item with id row and group id group, hands it straight to onContextItemSelected
   * without opening a menu, then runs the services so the commands it started are handled.
   */
  private void choose(int group, int row)
  {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  /**
   * Runs the main looper and the services until the condition holds; FileDownloader works on its
   * own thread.
   */
  private void await(BooleanSupplier condition) throws InterruptedException
  {
    // Ten-second limit. Each pass sleeps 10 ms so the download thread can make progress, then
    // host.run() handles whatever it has posted, so the condition can change between checks.
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > deadline)
        throw new AssertionError("timed out");
      Thread.sleep(10);
      host.run();
    }
  }

  private CacheItem.Status status(String url)
  {
    return cache().getItem(url).status;
  }

  /**
   * The status that audio_cache.dat holds for url.
   */
  private CacheItem.Status saved(String url)
  {
    try
    {
      // readMap reads the file again on every call. When it throws IOException, for example before
      // the first save has written any file, NONE is returned, so an await on saved keeps polling
      // instead of failing.
      return AudioCacheLoader.readMap(host.app, "audio_cache.dat").getStatus(url);
    }
    catch (IOException e)
    {
      return CacheItem.Status.NONE;
    }
  }

  @Test
  public void downloadThenPlayStartsTheRowOnceItsFileIsDownloaded() throws Exception
  {
    launch();
    // 20 ms per chunk keeps the download running long enough that the first assertFalse still sees
    // no playback.
    server.setChunkDelayMillis(20);
    choose(11, 0);
    AudioService audio = host.get(AudioService.class);
    assertFalse(audio.isPlaying());

    // Playback starts only after the file exists, and the next asserts confirm the cached wav is
    // the current item.
    await(() -> audio.isPlaying());
    assertTrue(new File(cache().getFilePath(wav)).exists());
    assertEquals(wav, audio.getCurrentItem().url);
  }

  @Test
  public void queuedDownloadLandsInTheCacheFolderIsSavedWithTheMergedMapAndLoadsAgain() throws Exception
  {
    String old = server.baseUrl() + "/old.wav";
    // An entry written before launch under the screen-specific name Audio529540_cache.dat. After
    // launch it shows up in the cache and that file is gone, so the launch merged it and removed
    // the file.
    AudioCacheMap merged = new AudioCacheMap(null);
    merged.setStatus(old, CacheItem.Status.DOWNLOADED);
    AudioCacheSaver.writeMap(host.app, "Audio529540_cache.dat", merged);
    launch();
    assertEquals(CacheItem.Status.DOWNLOADED, status(old));
    assertFalse(host.app.getFileStreamPath("Audio529540_cache.dat").exists());
    ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
    host.run();

    choose(12, 0);
    await(() -> status(wav) == CacheItem.Status.DOWNLOADED);
    // The saver's foreground notification has left the now-playing one in place.
    NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Page", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    File file = new File(cache().getFilePath(wav));
    // Downloads land in a Hi2Music folder under the public Music directory, not in the app's
    // private store.
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Hi2Music"), file.getParentFile());
    assertEquals(64 * 1024, file.length());
    // Both the new download and the merged old entry are in audio_cache.dat, so the save wrote the
    // whole merged map.
    assertEquals(CacheItem.Status.DOWNLOADED, saved(wav));
    assertEquals(CacheItem.Status.DOWNLOADED, saved(old));

    // A new process: the map comes back from audio_cache.dat.
    host = new ServiceHost();
    launch();
    assertTrue(cache().isDownloaded(wav));
    assertEquals(file.getPath(), cache().getFilePath(wav));
    assertTrue(cache().isDownloaded(old));
  }

  @Test
  public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception
  {
    launch();
    // 100 ms per chunk makes the download slow enough to be caught in DOWNLOADING and cancelled
    // part way through.
    server.setChunkDelayMillis(100);
    choose(12, 0);
    await(() -> status(wav) == CacheItem.Status.DOWNLOADING);
    choose(13, 0);
    await(() -> status(wav) == CacheItem.Status.CANCELLED);
    // The path is still known after the cancel, but no partial file is left at it.
    assertFalse(new File(cache().getFilePath(wav)).exists());
  }

  @Test
  public void deleteRemovesTheDownloadedFile() throws Exception
  {
    launch();
    choose(12, 0);
    await(() -> status(wav) == CacheItem.Status.DOWNLOADED);
    File file = new File(cache().getFilePath(wav));
    assertTrue(file.exists());

    // Deletion takes effect within choose, with no await. Afterwards the status is READY, not
    // NONE.
    choose(19, 0);
    assertFalse(file.exists());
    assertFalse(cache().isDownloaded(wav));
    assertEquals(CacheItem.Status.READY, status(wav));
  }

  @Test
  public void pauseStopAndResetProgressActOnTheCurrentRow() throws Exception
  {
    launch();
    ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
    host.run();
    AudioService audio = host.get(AudioService.class);
    // Five seconds of playback make the position nonzero, so the reset from group 18 can be seen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    cache().setItemProgress(wav, 40);
    cache().setItemProgress(html, 30);

    // Item 0 of group 18 zeroes both the player position and the wav row's progress of 40; item 1
    // zeroes the HTML row's progress of 30.
    choose(18, 0);
    assertEquals(0, audio.getPosition());
    assertEquals(0, cache().getItem(wav).progress);
    choose(18, 1);
    assertEquals(0, cache().getItem(html).progress);

    // Group 16 item 1 resumes and item 0 pauses; group 17 item 0 stops.
    choose(16, 1);
    assertTrue(audio.isPlaying());
    choose(16, 0);
    assertTrue(audio.isPaused());
    choose(17, 0);
    assertTrue(audio.isStopped());
  }

  @Test
  public void anHtmlAnswerIsRefusedNothingIsFetchedOfflineAndTheNextDownloadIsStillSaved() throws Exception
  {
    launch();
    choose(12, 1);
    // The page is served normally, yet the cache marks it ERROR and leaves no file at its path.
    await(() -> status(html) == CacheItem.Status.ERROR);
    assertFalse(new File(cache().getFilePath(html)).exists());

    ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // A null active network reads as offline. The download request below then makes no request to
    // the server and leaves the status at NONE.
    shadowOf(manager).setActiveNetworkInfo(null);
    choose(12, 0);
    // A fixed sleep rather than await, because nothing is expected to change; it gives the
    // download thread time in which it could have made a request.
    Thread.sleep(200);
    host.run();
    assertEquals(0, server.requestCount("/a.wav"));
    assertEquals(CacheItem.Status.NONE, status(wav));

    // The refused attempt must not keep the service from saving when the next download ends.
    shadowOf(manager).setActiveNetworkInfo(network);
    choose(12, 0);
    await(() -> saved(wav) == CacheItem.Status.DOWNLOADED);
  }

  @Test
  public void aRestartReconcilesKeptDownloadsWithTheFilesOnStorage() throws Exception
  {
    // External storage is marked mounted before the map builds its directory and paths.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheMap map = new AudioCacheMap(null);
    for (String url : new String[] { wav, html })
    {
      // Both rows get a path and are marked kept, but only the wav's file is created, so the HTML
      // row's kept flag must be dropped after the restart.
      map.setFilePath(url, map.createPath(url));
      map.setKept(url, true);
    }
    new File(map.getDirectory()).mkdirs();
    new File(map.getPath(wav)).createNewFile();
    AudioCacheSaver.writeMap(host.app, "audio_cache.dat", map);
    ActivityController<Audio529540> controller = host.launch();
    activity = controller.get();

    // stop then restart takes the screen through its restart path; the kept flags are checked
    // against the files on storage at that point.
    controller.stop().restart();
    host.run();
    assertTrue(cache().getItem(wav).kept);
    assertFalse(cache().getItem(html).kept);
  }

  @Test
  public void aMapLoadedForAnotherFileCanBeLoadedAgain() throws Exception
  {
    launch();
    AudioCacheMap map = new AudioCacheMap(null);
    // Sent straight to AudioCacheService, with the FILENAME extra naming other.dat instead of the
    // default map file.
    Intent load = new Intent("com.example.Hi2Music.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
            .putExtra("com.example.Hi2Music.extra.FILENAME", "other.dat");
    // Two loads of the same file, READY and then DOWNLOADED, show that the second load replaces
    // the map already held for other.dat.
    for (CacheItem.Status status : new CacheItem.Status[] { CacheItem.Status.READY, CacheItem.Status.DOWNLOADED })
    {
      map.setStatus(wav, status);
      AudioCacheSaver.writeMap(host.app, "other.dat", map);
      host.app.startService(load);
      host.run();
      assertEquals(status, AudioCacheService.getCacheMap("other.dat").getStatus(wav));
    }
  }

  @Test
  public void aDownloadFinishedForAnotherMapFileIsRecordedThroughTheUpdater() throws Exception
  {
    launch();
    // 50 ms chunks keep the download running across the switch below.
    server.setChunkDelayMillis(50);
    choose(12, 0);
    await(() -> status(wav) == CacheItem.Status.DOWNLOADING);
    // Another map file becomes current while the download runs.
    cache().switchCache("other.dat", false);

    // The finished download is still written to audio_cache.dat, the map it started under, and its
    // file exists. The now-current other.dat map has no entry for the wav, so status reads NONE.
    await(() -> saved(wav) == CacheItem.Status.DOWNLOADED);
    assertTrue(new File(AudioCacheLoader.readMap(host.app, "audio_cache.dat").getPath(wav)).exists());
    assertEquals(CacheItem.Status.NONE, status(wav));
  }
}
