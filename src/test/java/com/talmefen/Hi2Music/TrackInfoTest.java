/*
 * Tests the row context menu and the track-info dialog for assets, remote files and live streams,
 * plus PlaylistLoader's status-page rules. Tests that need their own playlist write
 * Audio529540_playlist.json before launching, and live-stream rows point at a LocalHttpServer
 * whose /7.html page the test controls. Metadata comes from ShadowMediaMetadataRetriever, keyed by
 * data source. The dialog's contents are read through shown() as six sections, with null for
 * hidden ones.
 */
package com.talmefen.Hi2Music;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.talmefen.Hi2Music.stubs.LocalHttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The package named only gives these tests a sandbox of their own (see ServiceHost.ManagedDialogs).
@Config(shadows = ServiceHost.ManagedDialogs.class, instrumentedPackages = "managed.dialogs")
public class TrackInfoTest
{
  /**
   * JUnit makes a new instance per test, so this host's static resets run before each test
   * launches anything.
   */
  final ServiceHost host = new ServiceHost();
  /**
   * Only startServer sets this, which is why tearDown checks it for null.
   */
  LocalHttpServer server;
  /**
   * Only launchWith sets this, so recreate works only in tests that launched through it.
   */
  ActivityController<Audio529540> controller;

  @After
  public void tearDown()
  {
    if (server != null)
      server.stop();
    // Both registries are static and would otherwise carry metadata into later tests.
    DataSource.reset();
    ShadowMediaMetadataRetriever.reset();
  }

  /** Starts the app with a saved playlist of these rows, each {url, title, description, source}. */
  Audio529540 launchWith(String[]... rows) throws Exception
  {
    // Each row must hold exactly four strings for the format. Values go in unescaped, so they must
    // not contain quotes or backslashes.
    StringBuilder items = new StringBuilder();
    for (String[] r : rows)
      items.append(items.length() > 0 ? "," : "").append(String.format("{\"url\":\"%s\",\"title\":\"%s\",\"description\":\"%s\",\"source\":\"%s\"}", (Object[])r));
    // Mode 0 is MODE_PRIVATE, which replaces any existing file.
    try (FileOutputStream out = host.app.openFileOutput("Audio529540_playlist.json", 0))
    {
      out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[" + items + "]}").getBytes("UTF-8"));
    }
    controller = host.launch();
    return controller.get();
  }

  void startServer() throws Exception
  {
    server = new LocalHttpServer();
    server.start();
  }

  /** Every asset's metadata, whatever descriptor it is opened with. */
  static void assetMetadata(String artist, String album, String year)
  {
    // Every descriptor maps to the one key "asset" whatever its offset, so all asset rows share
    // one metadata set.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, year);
  }

  /** Long-presses the row, chooses track info and returns what dialog 2 shows. */
  List<String> trackInfo(Audio529540 activity, int row)
  {
    // choose runs the services and the main looper, so the load has finished before the dialog is
    // read.
    host.choose(ServiceHost.openContextMenu(activity, row), "Track info");
    return shown();
  }

  /** Dialog 2's sections (title, artist, album, year, stream, description); null for a hidden one. */
  static List<String> shown()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    String[] texts = new String[6];
    int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
    for (int i = 0; i < ids.length; i++)
    {
      TextView view = (TextView)dialog.findViewById(ids[i]);
      // A view that is GONE or INVISIBLE gives null, which is what titleOnly expects.
      texts[i] = (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }
    return Arrays.asList(texts);
  }

  /**
   * The expected sections when no metadata or stream status was found: only the title and
   * description are visible.
   */
  static List<String> titleOnly(String title, String description)
  {
    return Arrays.asList(title, null, null, null, null, description);
  }

  @Test
  public void rowMenuOffersTheTrackActionsAndSharesTheRow()
  {
    Audio529540 activity = host.launch().get();
    AlertDialog menu = ServiceHost.openContextMenu(activity, 0);
    // The menu's title is the row's track title.
    assertEquals("Morning Tone", shadowOf(menu).getTitle().toString());
    assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), ServiceHost.menuTitles(menu));
    host.choose(menu, "Share");
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

    // With no phone radio, the ringtone item is dropped from the next menu opened.
    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(ServiceHost.menuTitles(ServiceHost.openContextMenu(activity, 1)).contains("Set as ringtone"));
  }

  @Test
  public void assetTrackInfoShowsItsMetadata()
  {
    assetMetadata("Ann", "Dawn", "1999");
    Audio529540 activity = host.launch().get();
    assertEquals(Arrays.asList("Morning Tone", "Ann", "Dawn", "1999", null, "A short high tone."), trackInfo(activity, 0));
  }

  @Test
  public void remoteFileAndLiveStreamShowTheirTrackInfo() throws Exception
  {
    startServer();
    // Sets the page body to "3,1,9,100,7,128,Song, live". Per the check below, that shows 3
    // current of 7 total listeners, online (1), peak 9, maximum 100 and 128 kbps, with "Song,
    // live" under the row title.
    server.setStatusPage(3, 1, 9, 100, 7, 128, "Song, live");
    String remote = server.baseUrl() + "/r.wav";
    // Remote metadata is keyed by the URL the row plays. Album is left unset, so its section is
    // hidden.
    ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Bo");
    ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2001");
    Audio529540 activity = launchWith(new String[] { remote, "Remote", "R desc", "REMOTE" },
            new String[] { server.baseUrl() + "/live", "Live", "L desc", "LIVE" });

    assertEquals(Arrays.asList("Remote", "Bo", null, "2001", null, "R desc"), trackInfo(activity, 0));
    assertEquals(Arrays.asList("Live\n\nSong, live", null, null, null,
            "Status: online\nListeners: 3 of 7\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps", "L desc"), trackInfo(activity, 1));
  }

  @Test
  public void failedStatusPageIsRecordedAndNotFetchedAgain() throws Exception
  {
    startServer();
    // Both streams share host and port, so both map to the same /7.html page, as statusPageUrl
    // shows below.
    String a = server.baseUrl() + "/a", b = server.baseUrl() + "/b";
    Audio529540 activity = launchWith(new String[] { a, "A", "A desc", "LIVE" }, new String[] { b, "B", "B desc", "LIVE" });

    // No page (404) is code -1, a page that is not a status page -3: both record the stream.
    assertEquals(titleOnly("A", "A desc"), trackInfo(activity, 0));
    assertEquals(a, activity.lastFailedUrl);
    // Asking about A again sends no new request, so the page count stays at 1.
    assertEquals(titleOnly("A", "A desc"), trackInfo(activity, 0));
    assertEquals(1, server.requestCount("/7.html"));
    // This body parses to null, so B is recorded as failed too and the count rises to 2.
    server.setStatusPageBody("<html><body>Server busy</body></html>");
    assertEquals(titleOnly("B", "B desc"), trackInfo(activity, 1));
    assertEquals(b, activity.lastFailedUrl);
    assertEquals(2, server.requestCount("/7.html"));
  }

  @Test
  public void unopenableAssetFallsBackAndMissingItemOrCancelShowsNoInfo() throws Exception
  {
    Audio529540 activity = launchWith(new String[] { "missing.wav", "Gone", "G desc", "ASSET" },
            new String[] { "track1.wav", "Here", "H desc", "ASSET" });
    // missing.wav can't be opened, so row 0 falls back to its title and description.
    assertEquals(titleOnly("Gone", "G desc"), trackInfo(activity, 0));
    ShadowDialog.getLatestDialog().dismiss();

    // The progress dialog restored with no item left to load.
    activity.showDialog(3);
    // run() idles the looper, so the toast is posted before it is read.
    host.run();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

    // The load is held back until the user has cancelled, as a slow one would be.
    List<Runnable> loads = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(loads::add);
    ServiceHost.tap(ServiceHost.openContextMenu(activity, 1), "Track info");
    Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    host.run();
    // Runs the held background part now; the next run() delivers its posted result to the
    // activity.
    loads.forEach(Runnable::run);
    host.run();
    // After cancel, the late result must show no info. The latest dialog is still the cancelled
    // progress one, and no item is left pending.
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
    assertNull(activity.pendingTrackInfoItem);
  }

  @Test
  public void recreationWhileLoadingOrShowingKeepsTheTrackInfo() throws Exception
  {
    assetMetadata("Ann", "Dawn", "1999");
    Audio529540 activity = launchWith(new String[] { "track1.wav", "Saved", "S desc", "ASSET" });
    ServiceHost.tap(ServiceHost.openContextMenu(activity, 0), "Track info");
    // Recreates while the load is still pending; after run() the info dialog is expected on the
    // new activity.
    controller.recreate();
    host.run();
    List<String> expected = Arrays.asList("Saved", "Ann", "Dawn", "1999", null, "S desc");
    assertEquals(expected, shown());
    // Recreates again with the dialog showing, so the managed dialog must be restored with the
    // same sections.
    controller.recreate();
    host.run();
    assertEquals(expected, shown());
  }

  @Test
  public void statusPageRules() throws Exception
  {
    // Tags and spaces are stripped. The fields 3,1,9,100,7,128 map to currentListeners 3, online
    // 1, peakListeners 9, maxListeners 100, totalListeners 7 and bitrate 128. Everything after the
    // sixth comma, trimmed, is the description.
    LoadResult r = PlaylistLoader.parseStatusPage("<HTML><meta></head><BODY> 3 ,1,9,100, 7,128, A, B </body></html>");
    assertArrayEquals(new int[] { 1, 3, 7, 9, 100, 128 }, new int[] { r.online, r.currentListeners, r.totalListeners, r.peakListeners, r.maxListeners, r.bitrate });
    assertEquals("A, B", r.getDescription());
    // Six numbers followed by an empty seventh field give an empty description, not null.
    assertEquals("", PlaylistLoader.parseStatusPage("0,0,0,0,0,0,").getDescription());
    // Null for six fields with no description, a non-numeric field, an unclosed tag, or an empty
    // page.
    for (String bad : new String[] { "1,1,1,1,1,128", "1,1,x,1,1,128,t", "<body 1,1,1,1,1,1,t", "" })
      assertNull(bad, PlaylistLoader.parseStatusPage(bad));
    // The path and query are dropped; the port is kept when present and left out when absent.
    assertEquals("http://127.0.0.1:8000/7.html", PlaylistLoader.statusPageUrl("http://127.0.0.1:8000/stream/a?x=1"));
    assertEquals("http://127.0.0.1/7.html", PlaylistLoader.statusPageUrl("http://127.0.0.1/live"));
  }
}
