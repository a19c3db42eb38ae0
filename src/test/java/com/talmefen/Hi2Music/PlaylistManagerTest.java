/*
 * Exercises Audio529540_PlaylistManager, the service that loads, expands, saves and cancels the
 * screen's playlist, both through its action intents and through screen launches. setUp registers
 * a local receiver that records each loaded, not-loaded or error broadcast as the last word of its
 * action plus its STATUS extra, so a test can compare heard with a short list of strings.
 * writeFile puts a JSON list with a chosen timestamp into the app's file store, and that timestamp
 * decides whether a load takes the list or reports it stale. shipped holds the resource titles,
 * which the screen shows when it expands its list instead of loading a file.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String FILE = "Audio529540_playlist.json";
  /**
   * Every action string is PREFIX + "action." + name, as send builds it.
   */
  private static final String PREFIX = Audio529540_PlaylistManager.getActionPrefix();
  /**
   * One day in milliseconds. A file two days old is refused at launch, and one a day in the future
   * is reported STALE.
   */
  private static final long DAY = 86400000L;

  private final ServiceHost host = new ServiceHost();
  private final List<String> heard = new ArrayList<>();
  private List<String> shipped;

  @Before
  public void setUp() throws Exception
  {
    shipped = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio529540_track_titles));
    IntentFilter filter = new IntentFilter(Audio529540_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Audio529540_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Audio529540_PlaylistManager.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // The regex removes everything up to the last dot, plus an optional PLAYLIST_ prefix, so
        // an action ending in .PLAYLIST_LOADED with no STATUS extra is recorded as "LOADED null".
        heard.add(intent.getAction().replaceAll(".*[.](PLAYLIST_)?", "") + " "
                + intent.getStringExtra("com.talmefen.Hi2Music.PlaylistManager.extra.STATUS"));
      }
    }, filter);
  }

  private File writeFile(long timestamp, String... titles) throws Exception
  {
    JSONArray items = new JSONArray();
    for (String title : titles)
      items.put(new JSONObject().put("url", "track1.wav").put("title", title).put("source", "ASSET"));
    File file = host.app.getFileStreamPath(FILE);
    Files.write(file.toPath(), new JSONObject().put("timestamp", timestamp)
            .put("id", "Audio529540/playlist_970006_821325_529540").put("items", items).toString().getBytes());
    return file;
  }

  private static Menu menu(Audio529540 activity)
  {
    return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void send(String action, Intent intent)
  {
    // setAction changes the intent it is given, so one intent can be sent again with another
    // action.
    host.app.startService(intent.setAction(PREFIX + "action." + action));
    host.run();
  }

  @Test
  public void savedFileIsLoadedAtStartAndShown() throws Exception
  {
    writeFile(System.currentTimeMillis(), "Saved one", "Saved two");
    // The stored shuffle mode is applied to the list loaded from the file.
    host.app.getSharedPreferences("com.talmefen.Hi2Music.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();

    Audio529540 activity = host.launch().get();

    assertEquals(Arrays.asList("Saved one", "Saved two"), StartTest.rowTitles(activity));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio529540_PlaylistManager.getCurrentPlaylist().shuffleMode);
    // SAVED because the list shown is the one read from the file.
    assertEquals(PlaylistStatus.SAVED, Audio529540_PlaylistManager.getStatus(activity));
  }

  @Test
  public void aStaleFileIsTakenWhenTheTrackInfoDialogWasOpen() throws Exception
  {
    writeFile(System.currentTimeMillis(), "Saved one");
    ActivityController<Audio529540> controller = host.launch();
    // With the Track info dialog open when the screen is recreated, the next start takes the file
    // rewritten with timestamp 1, whatever its age.
    host.choose(ServiceHost.openContextMenu(controller.get(), 0), "Track info");
    writeFile(1, "Old one");

    controller.recreate();
    host.run();

    assertEquals(Arrays.asList("Old one"), StartTest.rowTitles(controller.get()));
  }

  @Test
  public void staleFileFallsBackToExpansionAndIsSavedAgain() throws Exception
  {
    // Two days old, so it is refused at launch. The screen expands the shipped list instead and
    // writes it back over the old file with a current timestamp.
    File file = writeFile(System.currentTimeMillis() - 2 * DAY, "Old one");

    Audio529540 activity = host.launch().get();

    assertEquals(shipped, StartTest.rowTitles(activity));
    String saved = new String(Files.readAllBytes(file.toPath()));
    // Night Tone is one of the shipped titles; the old title must be gone.
    assertTrue(saved, saved.contains("Night Tone") && !saved.contains("Old one"));
    assertTrue(System.currentTimeMillis() - new JSONObject(saved).getLong("timestamp") < DAY);
  }

  @Test
  public void refreshItemShowsItsSpinnerUntilExpandedOrErrorExpanding() throws Exception
  {
    ActivityController<Audio529540> controller = host.launch();
    // With no saved file loaded there is no refresh item; the second launch, with a file, has one.
    assertNull(menu(controller.get()).findItem(R.id.refresh));
    controller.pause().stop().destroy();

    writeFile(System.currentTimeMillis(), "Saved one");
    Audio529540 activity = host.launch().get();
    Menu menu = menu(activity);
    menu.performIdentifierAction(R.id.refresh, 0);
    // Performing the item expands its action view, the spinner, and it stays expanded until the
    // manager reports back.
    assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
    // With no list to expand the manager reports ERROR_EXPANDING.
    Audio529540_PlaylistManager.setCurrentPlaylist(null);
    host.run();
    // The failed expansion collapses the spinner and leaves the loaded rows as they were.
    assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    assertEquals(Arrays.asList("Saved one"), StartTest.rowTitles(activity));

    menu.performIdentifierAction(R.id.refresh, 0);
    assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
    // This time the expansion succeeds, collapses the spinner and replaces the rows with the
    // shipped titles.
    host.run();
    assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    assertEquals(shipped, StartTest.rowTitles(activity));
  }

  @Test
  public void stopSavesAnUnsavedListAndRestartReloadsTheSavedOne() throws Exception
  {
    File file = writeFile(System.currentTimeMillis(), "Saved one");
    ActivityController<Audio529540> controller = host.launch();
    // A failed expansion leaves the manager's status other than SAVED.
    Audio529540_PlaylistManager.setCurrentPlaylist(null);
    send("EXPAND", new Intent(host.app, Audio529540_PlaylistManager.class));
    // Deleted so that the file read after stop can only come from the save on stop.
    file.delete();

    controller.pause().stop();
    host.run();
    assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Saved one"));

    // A new file written while the screen is stopped is what restart loads, not the list held in
    // memory.
    writeFile(System.currentTimeMillis(), "Saved again");
    controller.restart().resume();
    host.run();
    assertEquals(Arrays.asList("Saved again"), StartTest.rowTitles(controller.get()));
  }

  @Test
  public void saveThenLoadGivesTheSameListBack()
  {
    Playlist playlist = new Playlist();
    playlist.id = "id";
    playlist.name = "name";
    playlist.folder = "folder";
    playlist.ownerClass = "owner";
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.created = 1;
    playlist.version = 2;
    playlist.modified = 3;
    playlist.flags = 4;
    playlist.position = 1;
    playlist.items.add(new AudioItem("track1.wav", "One", "First", AudioItem.Source.ASSET));
    AudioItem item = new AudioItem("http://127.0.0.1/two.mp3", "Two", "Second", AudioItem.Source.REMOTE);
    item.album = "album";
    item.artist = "artist";
    item.year = "1999";
    playlist.items.add(item);
    Audio529540_PlaylistManager.setCurrentPlaylist(playlist);

    send("SAVE", new Intent(host.app, Audio529540_PlaylistManager.class).putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME", FILE));
    Audio529540_PlaylistManager.setCurrentPlaylist(null);
    host.app.startService(Audio529540_PlaylistManager.createLoadIntent(host.app, FILE));
    host.run();

    Playlist loaded = Audio529540_PlaylistManager.getCurrentPlaylist();
    // Every field survives the save and load, including sourceType and loadType at their defaults,
    // and so does the item list.
    assertEquals(Arrays.asList(playlist.id, playlist.name, playlist.folder, playlist.ownerClass, playlist.shuffleMode,
            playlist.repeatMode, playlist.sourceType, playlist.loadType, 1L, 2, 3L, 4, 1, playlist.items),
            Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.ownerClass, loaded.shuffleMode,
            loaded.repeatMode, loaded.sourceType, loaded.loadType, loaded.created, loaded.version, loaded.modified,
            loaded.flags, loaded.position, loaded.items));
    // Only one broadcast: the save sent none of the filtered actions, and the load reported LOADED
    // with no status.
    assertEquals(Arrays.asList("LOADED null"), heard);
  }

  @Test
  public void cancelReportsCancelledForTheLoadAndExpansionThatFollow()
  {
    Audio529540_PlaylistManager.setCurrentPlaylist(new Playlist());
    // Built directly so that all three commands are queued before the service's worker runs any of
    // them.
    ServiceController<Audio529540_PlaylistManager> manager = Robolectric.buildService(Audio529540_PlaylistManager.class).create();
    int startId = 0;
    for (String action : new String[] {"CANCEL", "LOAD", "EXPAND"})
      manager.withIntent(Audio529540_PlaylistManager.createLoadIntent(host.app, FILE).setAction(PREFIX + "action." + action))
              .startCommand(0, ++startId);
    // workerLooper gives the service's background looper. Idling it runs the commands in order,
    // and idling the main looper then delivers the broadcasts.
    shadowOf(ServiceHost.workerLooper(manager.get())).idle();
    shadowOf(Looper.getMainLooper()).idle();

    // CANCEL sent first makes both the LOAD and the EXPAND that follow report cancelled, and
    // CANCEL itself broadcasts nothing.
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
  }

  @Test
  public void loadReportsMissingFutureAndUnreadableFilesAndTakesAnyAgeAtZero() throws Exception
  {
    Intent load = new Intent(host.app, Audio529540_PlaylistManager.class).putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME", FILE);
    send("LOAD", load);
    writeFile(System.currentTimeMillis() + DAY, "Future");
    send("LOAD", load);
    writeFile(1, "Old");
    // The request built by createLoadIntent accepts the file with timestamp 1.
    host.app.startService(Audio529540_PlaylistManager.createLoadIntent(host.app, FILE));
    host.run();
    // Valid JSON without the expected fields gives ERROR_LOADING, and the failed load leaves the
    // earlier list current, as the last assert shows.
    Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"items\":[]}".getBytes());
    send("LOAD", load);

    // A missing file gives NOT_FOUND, and a file dated a day ahead gives STALE.
    assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "NOT_LOADED STALE", "LOADED null", "NOT_LOADED ERROR_LOADING"), heard);
    assertEquals("Old", Audio529540_PlaylistManager.getCurrentPlaylist().getItem(0).title);
  }
}
