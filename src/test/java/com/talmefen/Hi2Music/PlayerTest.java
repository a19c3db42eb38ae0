/*
 * Checks the playback screen against AudioService: row taps, transport buttons, toolbar menu items
 * and the seek bar, each followed through the service's state and the views. Each test launches a
 * fresh screen from ServiceHost on the list it starts with, where row 0 is Morning Tone and row 1
 * is Evening Tone. The tap helpers run the services after each click, so the service has handled
 * the command before the asserts. idleFor advances the main looper's clock, which moves playback
 * time and the blinking timer, then runs the services. The last test works on a Playlist alone,
 * without the screen.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
  private ServiceHost host;
  private Audio529540 activity;

  @Before
  public void launch()
  {
    host = new ServiceHost();
    activity = host.launch().get();
  }

  private AudioService service()
  {
    return host.get(AudioService.class);
  }

  /**
   * getChildAt counts the RecyclerView's laid-out children, so the index matches the list position
   * only while the first rows are on screen.
   */
  private void tapRow(int row)
  {
    ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
    host.run();
  }

  private void tap(int id)
  {
    activity.findViewById(id).performClick();
    host.run();
  }

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private void idleFor(long millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.run();
  }

  private boolean visible(int id)
  {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow()
  {
    tapRow(1);

    assertTrue(service().isPlaying());
    assertEquals("Evening Tone", service().getCurrentItem().title);
    assertTrue(visible(R.id.pause));
    assertFalse(visible(R.id.play));
    assertEquals("Evening Tone", text(R.id.track_title));
    // The total time label and the seek bar's max both follow ServiceHost.TRACK_MILLIS, shown on
    // screen as minutes:seconds.
    assertEquals("1:01", text(R.id.time_total));
    assertEquals(ServiceHost.TRACK_MILLIS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
    // 2500 ms shows as 0:02, so the current time is cut down to whole seconds.
    idleFor(2500);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void pausePlayAndStopDriveTheService()
  {
    tapRow(0);
    idleFor(3000);
    tap(R.id.pause);
    assertTrue(service().isPaused());
    assertTrue(visible(R.id.play));
    // The paused time blinks.
    idleFor(500);
    // Comparing two reads taken 500 ms apart does not depend on which blink phase the first read
    // falls in.
    boolean shown = visible(R.id.time_current);
    idleFor(500);
    assertNotEquals(shown, visible(R.id.time_current));

    tap(R.id.play);
    assertTrue(service().isPlaying());
    assertEquals("Morning Tone", service().getCurrentItem().title);
    // 3000 ms had played before the pause, so a position of at least 3000 means play resumed
    // rather than restarted.
    assertTrue("resumed, not restarted", service().getPosition() >= 3000);
    assertTrue(visible(R.id.time_current));

    // Stop is a toolbar menu item, not a button. After it the title is emptied rather than left on
    // the last track.
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.run();
    assertTrue(service().isStopped());
    assertTrue(visible(R.id.play));
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void nextAndPreviousMoveTheServiceOrOnlyTheListCursor()
  {
    tapRow(0);
    tap(R.id.next);
    assertEquals("Evening Tone", service().getCurrentItem().title);
    assertTrue(service().isPlaying());
    tap(R.id.prev);
    assertEquals("Morning Tone", service().getCurrentItem().title);
    // Repeat is off, so previous stays on the first track.
    tap(R.id.prev);
    assertEquals("Morning Tone", service().getCurrentItem().title);

    // Another screen's list is playing: next only moves this list's cursor, and play then starts
    // the track under it.
    Playlist other = new Playlist();
    other.id = "other";
    service().setPlaylist(other);
    tap(R.id.next);
    // The service keeps the other list, so next on this screen did not replace it; play then
    // switches to this screen's track under the cursor.
    assertTrue(service().getPlaylist() == other);
    tap(R.id.play);
    assertEquals("Evening Tone", service().getCurrentItem().title);
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode()
  {
    tapRow(2);
    // Idling for exactly one track length lets the track complete. With repeat off and the last
    // row playing, the service stops.
    idleFor(ServiceHost.TRACK_MILLIS);
    assertTrue("off stops after the last track", service().isStopped());

    // Each tap cycles repeat OFF, ONE_TRACK, ALL_TRACKS. Here it is ONE_TRACK, so row 1 replays
    // itself; the next tap gives ALL_TRACKS, so finishing row 2 wraps to row 0.
    tap(R.id.indicator_repeat);
    tapRow(1);
    idleFor(ServiceHost.TRACK_MILLIS);
    assertEquals("Evening Tone", service().getCurrentItem().title);
    assertTrue(service().isPlaying());

    tap(R.id.indicator_repeat);
    tapRow(2);
    idleFor(ServiceHost.TRACK_MILLIS);
    assertEquals("Morning Tone", service().getCurrentItem().title);
    assertTrue(service().isPlaying());
  }

  @Test
  public void shuffleAndRepeatButtonsStoreTheModes()
  {
    tapRow(0);
    ImageButton shuffle = (ImageButton)activity.findViewById(R.id.indicator_shuffle);
    // Captured before the tap so the changed colour filter can be compared with it.
    Object sequentialColor = shuffle.getColorFilter();
    tap(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    assertNotEquals(sequentialColor, shuffle.getColorFilter());
    Playlist playlist = service().getPlaylist();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    // Three distinct indices show the shuffle order has no repeated rows.
    assertEquals(3, new java.util.HashSet<>(playlist.shuffleOrder).size());

    ImageButton repeat = (ImageButton)activity.findViewById(R.id.indicator_repeat);
    tap(R.id.indicator_repeat);
    // Modes are stored by enum name in the AudioActivity preferences file that prefs() opens.
    assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    tap(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    tap(R.id.indicator_repeat);
    assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
  }

  private android.content.SharedPreferences prefs()
  {
    // The same preferences file that PlaylistManagerTest seeds with PLAYLIST_MODE before a launch.
    return activity.getSharedPreferences("com.talmefen.Hi2Music.AudioActivity", Context.MODE_PRIVATE);
  }

  @Test
  public void shareDescribesTheCurrentTrack() throws Exception
  {
    // A one-item list with artist and year, saved before a second screen is launched, so share has
    // those fields to read.
    Playlist playlist = new Playlist();
    playlist.id = "Audio529540/playlist_970006_821325_529540";
    AudioItem song = new AudioItem("track1.wav", "Song", "", AudioItem.Source.ASSET);
    song.artist = "Band";
    song.year = "1999";
    playlist.items.add(song);
    try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio529540_playlist.json", 0)))
    {
      new Playlist.PlaylistFile(playlist).write(out);
    }
    activity = new ServiceHost().launch().get();

    shadowOf(activity).clickMenuItem(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The text is built as title, then artist and year in brackets.
    assertEquals("Listening to Song (Band, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void gotoCurrentTrackSaysThereIsNone()
  {
    // No row has been tapped in this test, so there is no current track to go to.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void draggingTheSeekBarSeeks()
  {
    tapRow(0);
    SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    // fromUser is true, so the change counts as the user's own; the service seeks to 30000 ms and
    // the label shows 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.run();
    assertEquals(30000, service().getPosition());
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void advanceAndPreviousAtTheEndsAndInShuffleOrder()
  {
    Playlist playlist = new Playlist();
    playlist.id = "rules";
    for (String name : Arrays.asList("a", "b", "c"))
      playlist.items.add(new AudioItem(name, name, "", AudioItem.Source.ASSET));

    // Repeat is OFF, so a manual advance past the last index, 2, returns false and leaves the
    // index unchanged.
    playlist.setCurrentIndex(2);
    assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK on completion stays on index 2 but still reports true.
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps 2 to 0 on advance, and previous wraps 0 back to 2.
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());

    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Order 2, 0, 1 with index 2 in its first slot: previous fails with repeat off, advancing
    // walks to 0 and then 1, and one more completion at the end of the order returns false.
    playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    assertFalse(playlist.previous());
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(1, playlist.getCurrentIndex());
    assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
  }
}
