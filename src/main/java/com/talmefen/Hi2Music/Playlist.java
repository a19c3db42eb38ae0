/*
 * Models a list of AudioItems with a current position and shuffle and repeat modes; advance and
 * previous move the position along the order that playOrder gives. In SHUFFLE mode that order is
 * reused from a static cache keyed by id, so instances with the same id play in the same order.
 * PlaylistExpander builds a Playlist from parallel string arrays; PlaylistFile writes one as JSON
 * and loads it back for the Playlist(PlaylistFile, Context) constructor. Both helpers keep a
 * volatile state that another thread can set to CANCELLED to stop work between steps.
 */
package com.talmefen.Hi2Music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of tracks with its play order, current position and modes. The activity and AudioService
 * each hold one; matches() tells when two instances are the same playlist.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum SourceType { AUTOMATIC }

  /**
   * MANUAL is a press of next; COMPLETED is the end of a track, where ONE_TRACK repeats it.
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /**
   * The last shuffle order of each playlist id, so a new instance of the same list keeps it.
   */
  private static final Map<String, ArrayList<Integer>> shuffleCache = new HashMap<>();

  /**
   * Key of the shuffle cache and of matches(); a null id never shares a cached order and matches
   * only other null ids.
   */
  public String id;
  public String name;
  public String folder = "";
  public String ownerClass;
  public SourceType sourceType = SourceType.AUTOMATIC;
  public PlaylistExpander.LoadType loadType = PlaylistExpander.LoadType.RESOURCE_ARRAYS;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public long created;
  public int version;
  public long modified;
  public int flags;
  /**
   * The current index into items.
   */
  public int position;
  public ArrayList<AudioItem> items = new ArrayList<>();
  /**
   * Null until playOrder or shuffle fills it; it is used only while its size equals the number of
   * items.
   */
  public ArrayList<Integer> shuffleOrder;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  public Playlist()
  {
  }

  /**
   * Builds the list that a PlaylistFile has read.
   */
  public Playlist(PlaylistFile playlistFile, Context context)
  {
    // Needs a PlaylistFile whose load completed, since only load sets json.
    JSONObject json = playlistFile.json;
    id = json.optString("id", null);
    name = json.optString("name", null);
    folder = json.optString("folder", "");
    ownerClass = json.optString("ownerClass", null);
    // valueOf throws IllegalArgumentException for a name that is no constant, so a file with an
    // unknown mode cannot be read into a list; only a missing key falls back to the default.
    shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
    repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
    sourceType = SourceType.valueOf(json.optString("sourceType", SourceType.AUTOMATIC.name()));
    loadType = PlaylistExpander.LoadType.valueOf(json.optString("loadType", PlaylistExpander.LoadType.RESOURCE_ARRAYS.name()));
    created = json.optLong("created");
    version = json.optInt("version");
    modified = json.optLong("modified");
    flags = json.optInt("flags");
    position = json.optInt("position");
    JSONArray array = json.optJSONArray("items");
    // A missing items array gives an empty list rather than an error.
    for (int i = 0; (array != null) && (i < array.length()); i++)
    {
      JSONObject object = array.optJSONObject(i);
      AudioItem item = new AudioItem(object.optString("url", null), object.optString("title", null),
              object.optString("description", null), AudioItem.Source.valueOf(object.optString("source", "ASSET")));
      item.album = object.optString("album", null);
      item.artist = object.optString("artist", null);
      item.year = object.optString("year", null);
      items.add(item);
    }
  }

  public static void clearShuffleCache()
  {
    synchronized (shuffleCache)
    {
      // Afterwards a list in SHUFFLE mode draws a new order the next time playOrder finds its own
      // order missing or of the wrong size.
      shuffleCache.clear();
    }
  }

  /**
   * The activity saves its list as "<activity>_playlist.json" in the app's private files.
   */
  public static boolean hasSavedPlaylist(Context context)
  {
    // The name comes from the runtime class of the given context, so the file is found only when
    // that same activity is passed; an activity class named Main looks for Main_playlist.json.
    return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < items.size());
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUrl(int index)
  {
    AudioItem item = getItem(index);
    return (item != null) ? item.url : null;
  }

  /**
   * -1 when the list is empty.
   */
  public int getCurrentIndex()
  {
    // Also -1 when position is out of range, for example position 5 in a list of 3.
    return isValidIndex(position) ? position : -1;
  }

  public void setCurrentIndex(int index)
  {
    // No range check here; getCurrentItem then returns null for a bad index.
    position = index;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(position);
  }

  public boolean isCurrent(int index)
  {
    return isValidIndex(index) && (index == position);
  }

  /**
   * The same playlist, not necessarily the same instance: the ids are equal.
   */
  public boolean matches(Playlist other)
  {
    // Two lists that both have a null id also match.
    return (other != null) && ObjectUtils.equal(id, other.id);
  }

  /**
   * Makes a new random play order of every index.
   */
  public void shuffle()
  {
    ArrayList<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
      order.add(i);
    Collections.shuffle(order);
    shuffleOrder = order;
    if (id != null)
      synchronized (shuffleCache)
      {
        // A copy is cached, so later changes to shuffleOrder do not alter what other instances
        // with this id receive.
        shuffleCache.put(id, new ArrayList<>(order));
      }
  }

  /**
   * The indices in play order: the shuffle order in SHUFFLE mode (the cached one, or a new one,
   * when this instance has none that fits), else 0 to size - 1.
   */
  private ArrayList<Integer> playOrder()
  {
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      // A size mismatch means items changed since the order was made; an order of 4 indices for a
      // list now 5 long would skip a track, so it is replaced.
      if ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))
      {
        ArrayList<Integer> cached;
        synchronized (shuffleCache)
        {
          cached = shuffleCache.get(id);
        }
        if ((cached != null) && (cached.size() == items.size()))
          shuffleOrder = new ArrayList<>(cached);
        else
          shuffle();
      }
      return shuffleOrder;
    }
    // SEQUENTIAL builds a fresh order each call and leaves shuffleOrder alone, so switching back
    // to SHUFFLE resumes the old order while the size still fits.
    ArrayList<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
      order.add(i);
    return order;
  }

  /**
   * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
   * last track ALL_TRACKS wraps to the first, and OFF stays put. Returns false when it stays put.
   */
  public boolean advance(AdvanceReason reason)
  {
    if (items.isEmpty())
      return false;
    // ONE_TRACK repeats only on COMPLETED, so a manual next still moves on; without a valid
    // position it falls through to the normal order.
    if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(position))
      return true;
    ArrayList<Integer> order = playOrder();
    // With order [2, 0, 1] and position 0, indexOf gives 1 and next is 2, so position becomes 1; a
    // position not in the order gives -1 + 1 = 0 and starts from the first track in play order.
    int next = order.indexOf(position) + 1;
    if (next >= order.size())
    {
      // Only ALL_TRACKS wraps; OFF, and ONE_TRACK on a manual next, stay on the last track.
      if (repeatMode != RepeatMode.ALL_TRACKS)
        return false;
      next = 0;
    }
    position = order.get(next);
    return true;
  }

  /**
   * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
   * last, and the other modes stay put. Returns false when it stays put.
   */
  public boolean previous()
  {
    if (items.isEmpty())
      return false;
    ArrayList<Integer> order = playOrder();
    // With order [2, 0, 1] and position 2, indexOf gives 0 and previous is -1, so only ALL_TRACKS
    // moves, to track 1, the last in play order.
    int previous = order.indexOf(position) - 1;
    if (previous < 0)
    {
      // Unlike advance, a position missing from the order never moves, even with ALL_TRACKS:
      // indexOf gives -1 and previous -2.
      if ((repeatMode != RepeatMode.ALL_TRACKS) || (order.indexOf(position) < 0))
        return false;
      previous = order.size() - 1;
    }
    position = order.get(previous);
    return true;
  }

  /**
   * Builds a playlist from the four resource arrays, or from the arrays given to expand().
   */
  public static class PlaylistExpander
  {
    public enum LoadType { RESOURCE_ARRAYS }

    public enum ExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

    public String id;
    public String name;
    public String ownerClass;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public LoadType loadType = LoadType.RESOURCE_ARRAYS;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long created;
    public int version;
    public long modified;
    public int flags;
    public volatile ExpanderState state = ExpanderState.PENDING;
    private final ArrayList<AudioItem> items = new ArrayList<>();

    /**
     * The context's class owns the list until ownerClass is set otherwise.
     */
    public PlaylistExpander(Context context)
    {
      // getName gives the fully qualified class name, unlike the simple name hasSavedPlaylist
      // builds the file name from.
      ownerClass = context.getClass().getName();
    }

    public PlaylistExpander(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    /**
     * One track per entry of files; a missing title, description or type is left empty.
     */
    public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // The length of files sets the number of tracks and extra entries in the other arrays are
      // ignored; 3 files with 2 titles give the third track an empty title.
      for (int i = 0; i < files.length; i++)
      {
        // Checked before each track, so a cancel from another thread stops midway and keeps the
        // tracks already added.
        if (isCancelled())
          return;
        String type = (i < types.length) ? types[i] : "";
        items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                (i < descriptions.length) ? descriptions[i] : "", AudioItem.Source.fromType(type, files[i])));
      }
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // state is volatile, so another thread polling it sees RUNNING and then COMPLETED.
      state = ExpanderState.RUNNING;
      loadType = LoadType.RESOURCE_ARRAYS;
      addTracks(files, titles, descriptions, types);
      // A cancel during addTracks leaves the state CANCELLED rather than COMPLETED, and
      // getPlaylist then returns null.
      if (!isCancelled())
        state = ExpanderState.COMPLETED;
      return this;
    }

    /**
     * Null once cancelled.
     */
    public Playlist getPlaylist()
    {
      return isCancelled() ? null : build();
    }

    /**
     * Unlike getPlaylist, this builds even after a cancel; folder keeps its default and position
     * starts at 0.
     */
    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.ownerClass = ownerClass;
      playlist.sourceType = sourceType;
      playlist.loadType = loadType;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.created = created;
      playlist.version = version;
      playlist.modified = modified;
      playlist.flags = flags;
      // Copied so later addTracks calls do not change a playlist already built.
      playlist.items = new ArrayList<>(items);
      return playlist;
    }

    public void cancel()
    {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled()
    {
      return state == ExpanderState.CANCELLED;
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's private files.
   */
  public static class PlaylistFile
  {
    public enum PlaylistFileState { IDLE, READING, WRITING, COMPLETED, FAILED, CANCELLED }

    /**
     * volatile so that a cancel set from another thread is seen by the reading loop in load.
     */
    public volatile PlaylistFileState state = PlaylistFileState.IDLE;
    /**
     * When the file was written, in milliseconds.
     */
    public long timestamp;
    private Playlist playlist;
    /**
     * Set by load; package-private so the Playlist constructor can read it.
     */
    JSONObject json;

    public PlaylistFile()
    {
    }

    /**
     * Only this constructor sets playlist, which write needs.
     */
    public PlaylistFile(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public boolean isCancelled()
    {
      return state == PlaylistFileState.CANCELLED;
    }

    /**
     * Writes the playlist with the current time as its timestamp.
     */
    public void write(DataOutputStream out) throws IOException
    {
      try
      {
        // The time stored in the file is that of this write, and the field keeps it for the
        // caller.
        timestamp = System.currentTimeMillis();
        JSONObject object = new JSONObject();
        object.put("timestamp", timestamp);
        object.put("id", playlist.id);
        object.put("name", playlist.name);
        object.put("folder", playlist.folder);
        object.put("ownerClass", playlist.ownerClass);
        object.put("shuffleMode", playlist.shuffleMode.name());
        object.put("repeatMode", playlist.repeatMode.name());
        object.put("sourceType", playlist.sourceType.name());
        object.put("loadType", playlist.loadType.name());
        object.put("created", playlist.created);
        object.put("version", playlist.version);
        object.put("modified", playlist.modified);
        object.put("flags", playlist.flags);
        // Saving position lets a reloaded list resume on the same track.
        object.put("position", playlist.position);
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items)
        {
          JSONObject itemObject = new JSONObject();
          itemObject.put("url", item.url);
          itemObject.put("title", item.title);
          itemObject.put("description", item.description);
          // JSONObject.put with a null value removes the key, so a null album, artist or year is
          // absent from the file and read back as null by optString with a null fallback.
          itemObject.put("album", item.album);
          itemObject.put("artist", item.artist);
          itemObject.put("year", item.year);
          itemObject.put("source", item.source.name());
          array.put(itemObject);
        }
        object.put("items", array);
        // Written as raw UTF-8 with no length prefix, so load reads the file to its end.
        out.write(object.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (JSONException e)
      {
        // Wrapped so callers handle a single exception type.
        throw new IOException(e);
      }
    }

    /**
     * Throws FileNotFoundException when there is no such file. Content that is not a playlist
     * leaves the state FAILED; a cancel while reading leaves it CANCELLED.
     */
    public void load(Context context, String filename) throws IOException
    {
      state = PlaylistFileState.READING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // A missing file throws out of here with the state left at READING.
      try (InputStream in = context.openFileInput(filename))
      {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end and never 0 for a non-empty buffer, so > 0 stops only at end
        // of stream.
        while ((count = in.read(buffer)) > 0)
        {
          // A cancel returns with json unset and state CANCELLED; the bytes read so far are
          // dropped.
          if (isCancelled())
            return;
          bytes.write(buffer, 0, count);
        }
      }
      try
      {
        json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A file without a timestamp throws JSONException and ends FAILED, even when the rest
        // parses.
        timestamp = json.getLong("timestamp");
        // A cancel that lands after reading still wins over COMPLETED.
        if (!isCancelled())
          state = PlaylistFileState.COMPLETED;
      }
      catch (JSONException e)
      {
        // json may already be set here when only the timestamp was missing, since it is assigned
        // before getLong.
        state = PlaylistFileState.FAILED;
      }
    }
  }
}
