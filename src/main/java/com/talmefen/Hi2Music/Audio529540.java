/*
 * Runs one screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, a bound AudioCacheService and the Audio529540_PlaylistManager service. The track
 * list either comes straight from resource arrays in onCreate or arrives later, loaded or expanded
 * by the manager. In that case PlaylistManagerReceiver adopts it, hands it to the player through
 * syncServicePlaylist and redraws the list. Playback state flows back through local broadcasts to
 * AudioServiceReceiver and through updatePlayerState, which set the seek bar, times, title,
 * play/pause buttons and the paused blink. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so calls into the services check their fields first.
 * Shuffle and repeat modes live in shared preferences, while context-menu actions set tracks as
 * ringtones after a permission chain, share, download, or show track info through managed dialogs
 * 2 and 3.
 */
package com.talmefen.Hi2Music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio529540 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is passed as the maximum playlist age to
   * refreshPlaylist from onCreate and onRestart. onCreate passes 0 instead when a track-info
   * dialog was open or being fetched.
   */
  private static final long ONE_DAY = 1000 * 60 * 60 * 24;

  private static boolean defaultEnabled = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Set by onToolbarSwatchReady from a swatch other than -1 and painted onto the music controls
   * background.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, saved under
   * "StatusText", and compared with the no_track string to decide whether a new now-playing text
   * may overwrite it.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared only in onDestroy. Binding is
   * asynchronous, so most methods check it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when cacheConnection connects and cleared on disconnect or in onStop, which unbinds only
   * while it is true.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Non-null from the moment a sync is started until onStop cancels and clears it. startCacheSync
   * therefore runs at most one sync per start.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the track-info dialog. It is saved across recreation and reapplied
   * by onPrepareDialog after layout, and it is reset to 0 whenever new info is posted.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 shows. onSaveInstanceState stores it
   * as a parcelable, and onCreate treats a restored one like an open info dialog.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running fetch for the info dialog. The progress dialog's cancel and onDestroy call
   * cancel(true) on it, and postTrackInfo clears it once a result is ready.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared by isUrlChanged and saved across recreation. Declared volatile so that a write made
   * on another thread is seen by the UI thread.
   */
  volatile String lastFailedUrl;
  /**
   * True when a saved playlist file exists. It makes onRestart reload or re-expand the list and
   * makes onStop save it.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate. When true, onServiceConnected and refreshPlaylistView play track 0
   * once both the list and the service exist, then clear it.
   */
  private boolean pendingStartFirst;
  private boolean retainingInstance;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action from the options menu, or null when the menu has no refresh entry. Its expanded
   * action view serves as the progress spinner.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that a refresh is running. If the spinner was asked for before the menu existed,
   * onCreateOptionsMenu starts it then; the value is also saved across recreation.
   */
  private boolean progressRunning;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever a saved
   * playlist exists.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 should be open. The dialog's OK and cancel clear it, and it is saved so a
   * recreated activity fills the dialog again.
   */
  boolean showingTrackInfo;
  private Playlist playlist;

  private PlaylistLoader currentLoader;

  /**
   * These views are looked up lazily on first use. onStop and playTrack null some of them so the
   * next use looks them up afresh.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Index of this class in the activity_000_classes array, or -1 until getActivityIndex finds it.
   * Share text falls back to the activity name found by this index.
   */
  int activityIndex = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track of a ringtone action that is
   * waiting on a permission. Both are -1 when nothing is pending, and every path through the
   * permission chain resets them together.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;


  /**
   * Both start with the same fixed value. applyToolbarColors replaces them from the toolbar theme
   * when onCreate runs, and again when a swatch arrives.
   */
  private int normalColor = -536870913;
  private int activeColor = -536870913;

  /**
   * serviceBinding marks a bind request still waiting for its connection, and serviceBound marks a
   * live connection. onStart binds only when both are false, and onStop unbinds when either is
   * true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Each flag gates both adding its entry in onCreateContextMenu and handling it in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * When true the share option is always shown as an icon action; when false it is removed from
   * the menu.
   */
  private boolean shareOptionEnabled = true;


  /**
   * Visibility the next blink tick applies to the current-time text; each tick flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so it posts to the thread that built the activity. Fetch results
   * and fallbacks are posted through it so the dialogs change on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once, by
   * onServiceConnected or refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Handles the player binding. On connect it syncs this screen's list with whatever the service
   * already holds and starts any requested auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The binder carries the service through serviceRef. The result is null-checked below, so
      // the UI can stay idle even on a live connection.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      Audio529540.this.audioService = (AudioService)serviceBinder.serviceRef.get();
      Audio529540.this.serviceBound = true;

      // The UI is brought in line with the service before any list is handed over, so a track
      // already playing shows at once.
      Audio529540.this.updatePlayerState();

      if (Audio529540.this.audioService != null)
      {
        // A paused track from this list resumes blinking its time as soon as the screen
        // reconnects.
        if (Audio529540.this.isPlayingThisPlaylist())
          if (Audio529540.this.audioService.getState() == AudioService.PlaybackState.Paused)
            Audio529540.this.startBlink();
      }

      if (Audio529540.this.playlist != null)
      {
        if (Audio529540.this.audioService != null)
        {
          Playlist playlist = Audio529540.this.audioService.getPlaylist();
          // When the service holds no list, or an empty one, it takes this screen's list.
          // startIndex is reset to 0 and prepare(false) is called.
          if (playlist == null || playlist.size() == 0)
          {
            Audio529540.this.audioService.setPlaylist(Audio529540.this.playlist);
            Audio529540.this.audioService.startIndex = 0;
            Audio529540.this.audioService.prepare(false);
          }
          else if (Audio529540.this.playlist.matches(playlist))
          {
            Audio529540.this.playlist = playlist;
            Audio529540.this.audioService.startIndex = 0;
            Audio529540.this.audioService.prepare(false);

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio529540.this.playlistView.getAdapter();
            if (playlistAdapter != null)
              playlistAdapter.setPlaylist(playlist);
          }

          // A requested track takes priority over starting at track 0. Both requests are cleared
          // so a later reconnect does not replay them.
          if (Audio529540.this.autoPlayTrack >= 0)
          {
            Audio529540.this.playTrack(Audio529540.this.autoPlayTrack);
            Audio529540.this.autoPlayTrack = -1;
            Audio529540.this.pendingStartFirst = false;
          }
          else if (Audio529540.this.pendingStartFirst)
          {
            Audio529540.this.playTrack(0);
            Audio529540.this.pendingStartFirst = false;
          }
        }
      }

      // Indicators are drawn from the modes stored in preferences, which the service's list may
      // not share.
      Audio529540.this.updateShuffleIndicator(Audio529540.this.getShuffleMode());
      Audio529540.this.updateRepeatIndicator(Audio529540.this.getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio529540.this.serviceBound = false;
    }
  };

  /**
   * Handles the cache binding. On connect it makes "audio_cache.dat" the service's current cache
   * file, merges this screen's own cache file into it, and starts a cache sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      Audio529540.this.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
      Audio529540.this.cacheServiceBound = true;

      AudioCacheService audioCacheService = Audio529540.this.audioCacheService;
      if ("audio_cache.dat".length() > 0)
      {
        // Three cases. With no map loaded, the service switches with false. With a map but no file
        // name, it switches with true. With a map under another file name, that map is stored and
        // saved under its own name first, then the service switches with false. Nothing happens
        // when the file is already current.
        if (audioCacheService.cacheMap != null)
        {
          if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
          {
            if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
            {
              audioCacheService.switchCache("audio_cache.dat", true);
            }
            else
            {
              AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
              audioCacheService.save(audioCacheService.currentFilename);

              audioCacheService.switchCache("audio_cache.dat", false);
            }
          }
        }
        else
        {
          audioCacheService.switchCache("audio_cache.dat", false);
        }
      }

      // The per-screen file "Audio529540_cache.dat" is handed to AudioCacheLoader with
      // MERGE_AND_DELETE set. This is skipped when the service recorded it as not found or already
      // has it as its current file.
      if ("Audio529540_cache.dat".length() > 0)
      {
        if (!AudioCacheService.wasNotFound(audioCacheService, "Audio529540_cache.dat"))
        {
          if (!"Audio529540_cache.dat".equals(audioCacheService.currentFilename))
          {
            Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
            intent.putExtra("com.example.Hi2Music.extra.FILENAME", "Audio529540_cache.dat");
            intent.putExtra("com.example.Hi2Music.extra.MERGE_AND_DELETE", true);
            audioCacheService.startService(intent);
          }
        }
      }
      // Starts only if the playlist is already present; otherwise refreshPlaylistView starts it
      // once the list arrives.
      Audio529540.this.startCacheSync();
    }

    // Clearing the flag lets the next onStart bind again.
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio529540.this.cacheServiceBound = false;
      Audio529540.this.currentLoader = null;
    }
  };

  // Toggles the current time text while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (Audio529540.this.currentTimeView != null)
      {
        // INVISIBLE keeps the view's space, so the row does not shift on each tick. One full on-off
        // cycle takes two ticks.
        Audio529540.this.currentTimeView.setVisibility((Audio529540.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
        Audio529540.this.blinkVisible = !Audio529540.this.blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and current time once a second. It reposts itself only while the service
   * reports playing, so pausing ends the loop, and updatePlayerState restarts it. A position of -1
   * is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Audio529540.this.audioService != null)
        if (Audio529540.this.seekBar != null)
        {
          int position = Audio529540.this.audioService.getPosition();
          if (position != -1)
          {
            Audio529540.this.seekBar.setProgress(position);
            Audio529540.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio529540.this.seekBar.setProgress(position);
            Audio529540.this.setCurrentTimeText("0:00");
          }

          if (Audio529540.this.audioService.isPlaying())
          {
            Audio529540.this.seekBar.postDelayed(Audio529540.this.progressUpdater, 1000L);
            return;
          }
        }
    }
  };

  /**
   * Builds share text as "title (album, artist, year)", with only the non-empty parts separated by
   * commas. For example, title "Song", no album, artist "X" and year "1999" give "Song (X, 1999)".
   * When the item hasDetails, its url follows after a space. Without a title the url alone is
   * used, and with neither the prefix stays empty. The result is always the listening_to string
   * formatted with that prefix.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String prefix = "";
    if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
    {
      String title = audioItem.title;

      boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
      boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
      boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
      if (hasAlbum || hasArtist || hasYear)
      {
        title += " (";
        if (hasAlbum)
        {
          title += audioItem.album;
          if (hasArtist)
            title = title + ", " + audioItem.artist;
          if (hasYear)
            title = title + ", " + audioItem.year;
        }
        else if (hasArtist)
        {
          title += audioItem.artist;
          if (hasYear)
            title = title + ", " + audioItem.year;
        }
        else if (hasYear)
        {
          title += audioItem.year;
        }

        title += ")";
      }

      if (audioItem.hasDetails())
      {
        if (title.length() > 0)
          title += " ";

        title += audioItem.url;
      }
      prefix = title;
    }
    else if ((audioItem != null) && (audioItem.url != null) && (audioItem.url.length() > 0))
    {
      prefix = audioItem.url;
    }

    return getString(R.string.listening_to, prefix);
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to the
   * RingtoneManager types that getRingtoneTypeName accepts. Code and track are kept in
   * fields because the answer comes later, in onRequestPermissionsResult.
   */
  private void requestWritePermission(int requestCode, final int trackIndex)
  {
    // Stored before the check because the rationale dialog's positive button and
    // onRequestPermissionsResult both read them later.
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    // When the permission is already held, the action runs at once and the pending fields are
    // cleared below.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog comes first when the system asks for one. Only the positive button
      // goes on to the system request. Any other button, or a cancel, drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored code is passed on as the request code, so onRequestPermissionsResult
                // can map it back to a ringtone type.
                ActivityCompat.requestPermissions(Audio529540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio529540.this.pendingPermissionRequest);
                return;
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
        return;
      }

      // No rationale needed: the system prompt appears directly, and its answer arrives in
      // onRequestPermissionsResult, which clears the pending fields.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // A code outside 1 to 3 sets nothing but still clears the pending fields.
    switch (requestCode)
    {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Asks the PlaylistManager service to LOAD "Audio529540_playlist.json" and passes along the
   * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void refreshPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.LOAD", null, this, Audio529540_PlaylistManager.class);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME", "Audio529540_playlist.json");
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the fields that dialog 2 shows. With real stream metadata, the title gets the
   * description after two line separators, and the stream block gets five lines: online status,
   * current and total listeners, peak, max and bitrate. With null or LoadResult.none() only the
   * title is set and the stream block stays empty, so onPrepareDialog hides it. Artist, album and
   * year are always cleared, so those rows never show here.
   */
  private void showTrackInfo(AudioItem audioItem, LoadResult loadResult)
  {
    StringBuilder sb;
    if ((loadResult != null) && (loadResult != LoadResult.none()))
    {
      String lineSeparator = System.getProperty("line.separator");
      String description = loadResult.getDescription();
      if (description.length() > 0)
        trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + description);
      else
        trackInfoTitle = audioItem.title;

      sb = new StringBuilder();
      // Any non-zero online value reads as online.
      sb.append(getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.totalListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_max_listeners, loadResult.maxListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_bitrate, loadResult.bitrate));
    }
    else
    {
      trackInfoTitle = audioItem.title;
      sb = new StringBuilder();
    }
    trackInfoShoutcast = sb.toString();
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called when a fetch finishes, with its item and result. The pending fields are cleared at
   * once, so cancelling the progress dialog can no longer cancel a finished task. The dialog swap
   * itself is posted to the handler: progress dialog 3 is removed before info dialog 2 is shown.
   */
  void postTrackInfo(final AudioItem audioItem, final LoadResult loadResult)
  {
    pendingTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public final void run()
        {
          Audio529540.this.removeDialog(3);
          Audio529540.this.showTrackInfo(audioItem, loadResult);
          Audio529540.this.trackInfoScrollY = 0;
          Audio529540.this.showingTrackInfo = true;
          Audio529540.this.showDialog(2);
          Audio529540.this.isUrlChanged(audioItem.url);
        }
      });
    }
  }

  /**
   * Empties the fields that onPrepareDialog shows in dialog 2, so nothing of the last track
   * carries over.
   */
  void clearTrackInfo()
  {
    trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
    trackInfoShoutcast = trackInfoDescription = "";
    trackInfoScrollY = 0;
  }

  /**
   * This screen has no sliding panel over the dialog, so there is nothing to dismiss.
   */
  void dismissSlidingPanel()
  {
  }

  /**
   * The track-info fields are shown in dialog 2 only; this screen posts no notification of its
   * own for them, since AudioService's now-playing notification names the track.
   */
  void setMetadataNotification()
  {
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // SEQUENTIAL is tinted with activeColor and SHUFFLE with normalColor. Any other value also
    // gets activeColor. The SHUFFLE branch keeps whatever drawable the button already has.
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        case SHUFFLE:
          color = normalColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, redraws the indicator, and
   * commits the mode under "PLAYLIST_MODE". getShuffleMode reads that value back, so it wins over
   * the lists' own fields. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Reuse this activity's shuffle order when it fits the service's playlist
        boolean copiedOrder = false;
        // The order is copied only when the service's list is empty or has as many items as the
        // order. Otherwise the service's list shuffles on its own and the two orders can differ.
        // The copy keeps a later reshuffle of one list from changing the other.
        if ((playlist != null) && (playlist.shuffleOrder != null)
                && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
        {
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          copiedOrder = true;
        }
        if (!copiedOrder)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor,
   * and ALL_TRACKS the plain icon in normalColor. Any other value gets the plain icon in
   * activeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service first, then on this screen's list, redraws the indicator, and
   * commits it under "REPEAT_MODE" so getRepeatMode returns it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Callers' listeners treat BUTTON_POSITIVE as confirm, and any other button as decline.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only while playing and while the service is on this list. Exactly one of the two
    // buttons is visible.
    boolean showPause = playing && isPlayingThisPlaylist();
    // The buttons are looked up lazily in case this runs before onCreate has stored them.
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the url is non-empty, and the file that getFilePath
   * maps the url to exists. CacheSyncTask calls this on its background thread, so the disk check
   * stays off the UI thread.
   */
  private boolean isCached(String url)
  {
    boolean hasLocalCopy = false;
    if (audioCacheService != null)
    {
      if ((url != null) && (url.length() > 0))
      {
        String fileName = audioCacheService.getFilePath(url);
        File localFile = new File(fileName);
        hasLocalCopy = localFile.exists();
      }
    }

    return hasLocalCopy;
  }

  /**
   * True when url is non-null and differs, case-sensitively, from lastFailedUrl, or when
   * lastFailedUrl is null. For example, with lastFailedUrl "a" a url of "a" gives false, and
   * onPrepareDialog then shows the dialog with LoadResult.none() instead of fetching again. A null
   * url always gives false.
   */
  private boolean isUrlChanged(String url)
  {
    boolean changed = false;
    if ((url != null) && (
            ((lastFailedUrl != null) && (!lastFailedUrl.equals(url)) || (lastFailedUrl == null))))
    {
      changed = true;
    }

    return changed;
  }

  /**
   * First step of the ringtone chain when system settings cannot be written. The positive button
   * opens the system WRITE_SETTINGS screen for this package with request code 50. onActivityResult
   * then continues to requestWritePermission with the stored code and track.
   */
  private void requestSettingsPermission(int requestCode, final int trackIndex)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.talmefen.Hi2Music"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            return;
        }
      }
    };

    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    };

    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  // Hands the new playlist to the service, keeping the track the service is on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // The shuffle cache is cleared before the lists are compared or handed over.
        Playlist.clearShuffleCache();
        Playlist currentPlaylist = playlist;
        // Same instance counts as the same list. A different instance counts as the same only if
        // all ten listed fields are equal. instanceof is false only when this screen's list is
        // null, and that counts as different.
        boolean samePlaylist = true;
        if (currentPlaylist != servicePlaylist)
        {
          if (currentPlaylist instanceof Playlist)
          {
            Playlist other = (Playlist)currentPlaylist;
            if (!ObjectUtils.equal(servicePlaylist.sourceType, other.sourceType)
                    || !ObjectUtils.equal(servicePlaylist.id, other.id)
                    || !ObjectUtils.equal(servicePlaylist.ownerClass, other.ownerClass)
                    || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                    || !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                    || !ObjectUtils.equal(servicePlaylist.loadType, other.loadType)
                    || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                    || !ObjectUtils.equal(servicePlaylist.position, other.position)
                    || !ObjectUtils.equal(servicePlaylist.items, other.items)
                    || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder))
              samePlaylist = false;
          }
          else
          {
            samePlaylist = false;
          }
        }

        if (!samePlaylist)
        {
          // The new list is handed over only when the service's list matches it. If the service
          // plays an unrelated list, the method returns without touching the service.
          if (!servicePlaylist.matches(newPlaylist))
            return;

          int newIndex = servicePlaylist.getCurrentIndex();
          if ((newIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())))
          {
            AudioItem searchItem = audioService.getCurrentItem();
            newIndex = -1;
            if (searchItem != null)
            {
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++)
                {
                  if (searchItem.equals(newPlaylist.items.get(i)))
                  {
                    newIndex = i;
                    break;
                  }
                }
              }
              if (newIndex == -1)
              {
                String searchUrl = searchItem.url;
                if ((newPlaylist.items != null) && (searchUrl != null))
                {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++)
                  {
                    if (searchUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
                    {
                      newIndex = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 or out of range leaves the new list on its own current index.
          if (newPlaylist.isValidIndex(newIndex))
            newPlaylist.setCurrentIndex(newIndex);
        }
        // The service's state is copied so the new list reports what the player is doing;
        // savePlaylistState later writes this value.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached both after a successful sync and when the service has no list yet, so an empty
      // service always receives the list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    // Null or empty text shows nothing. Reusing the Toast makes rapid messages replace each other
    // rather than queue.
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused for every message.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Derives two tints and paints the control bar. textColor -1 means: take the primary text color
   * of the toolbar_theme; if the theme lacks that attribute, normalColor keeps its previous value.
   * activeColor becomes the theme's secondary text color, computed with normalColor as its
   * fallback argument. onCreate calls this with -1, and onToolbarSwatchReady passes the body text
   * color.
   */
  private void applyToolbarColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
        normalColor = textColor;
      }
    }
    else
    {
      normalColor = textColor;
    }

    activeColor = normalColor;

    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColors(this, toolbarTheme), normalColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(normalColor);
    TextView currentView = findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(normalColor);
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(normalColor);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item. A
   * ringtone (TYPE_RINGTONE) also needs a phone radio, while notification and alarm sounds do not.
   * Each failure shows a long toast instead.
   */
  private void setRingtone(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
          audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          if (!audioItem.source.isLive())
          {
            if ((isCellularPhone()) || (type != RingtoneManager.TYPE_RINGTONE))
            {
              // SetRingtoneService does the work from the item, the playlist folder and the type.
              // It answers with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
              // registered for.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.talmefen.Hi2Music.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.talmefen.Hi2Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.talmefen.Hi2Music.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up lazily and does nothing if the layout has no total-time view.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Moves this screen's list to index, but reads the item through the adapter's list, which
   * refreshPlaylistView sets to the same playlist. With an item and a service, the list is handed
   * over and prepared, then the play action is sent with TRACK_INDEX. startService keeps playback
   * alive after unbinding. When not yet bound, the same intent binds so onServiceConnected redraws
   * the UI. Without an item or a service, only the index moves.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioItem audioItem = null;

    PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
    if ((playlistAdapter != null) && (playlistAdapter.playlist != null))
      audioItem = playlistAdapter.playlist.getItem(index);

    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.prepare(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.talmefen.Hi2Music.extra.TRACK_INDEX", index);

      startService(intent);

      // Dropped so the next setTrackTitle looks the view up again.
      trackTitleView = null;

      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerState();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Builds the event name "audio_event" by lowercasing "Audio" and appending "_event".
   */
  private static String buildEventName()
  {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Audio".toLowerCase());
    stringBuilder.append("_event");

    return stringBuilder.toString();
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(nameId);
  }

  /**
   * statusText is recorded even when the view is missing, so onSaveInstanceState and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Rebuilds the list from the resource arrays through the manager service. An expander-built list
   * with this screen's id, modes and owner class becomes the manager's current playlist first.
   * Then the EXPAND request names the four arrays and the file and asks for a save afterwards. The
   * result arrives as PLAYLIST_EXPANDED, which stops the spinner that updateRefreshIcon starts
   * here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529540_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio529540/playlist_970006_821325_529540";
    playlistExpander.sourceType = Playlist.SourceType.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClass = getClass().getName();
    Audio529540_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529540_track_files);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529540_track_titles);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529540_track_descriptions);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529540_track_types);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME", "Audio529540_playlist.json");
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    updateRefreshIcon();
  }

  /**
   * Binds the current list to the RecyclerView, creating the adapter the first time. Scrolls to
   * the "listIndex" saved by savePlaylistState, starts the cache sync, and then carries out any
   * pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (playlistView == null)
    {
      return;
    }

    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    startCacheSync();

    if ((playlist != null) && (audioService != null))
    {
      // The requested track plays only when the service is stopped, or paused on a different list.
      // A service that is busy with something else keeps going. The request is dropped either way.
      if (autoPlayTrack >= 0)
      {
        boolean statusMatches = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!statusMatches)))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // Returning here leaves pendingStartFirst untouched; it is already false.
        if (!pendingStartFirst)
          return;
        boolean statusMatches = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!statusMatches)))
          playTrack(0);
      }
      pendingStartFirst = false;
    }
  }

  /**
   * Reconciles the cache with this list once both the list and the cache service are there, once
   * per start: onStop cancels and clears the task.
   */
  private void startCacheSync()
  {
    if ((playlist != null) && (audioCacheService != null) && (cacheSyncTask == null))
    {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Compares the full class name with the package name plus "." plus each array entry. For
   * example, package "p" and entry "A" give "p.A". Returns the first matching position, or -1 when
   * none matches.
   */
  private int getActivityIndex()
  {
    int activityIndex = -1;

    String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
    String className = getClass().getName();
    String classPrefix = getPackageName() + ".";

    int count = activityClasses.length;
    for (int i = 0; i < count; i++)
    {
      String activityClass = activityClasses[i];
      if (className.equals(classPrefix + activityClass))
      {
        activityIndex = i;
        break;
      }
    }

    return activityIndex;
  }

  /**
   * Modes live in this named preferences file, separate from the getPreferences file that holds
   * list position and state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.talmefen.Hi2Music.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws on an unknown stored name and never
   * returns null, so the fallbacks to the list, the service or OFF run only when getPrefs returns
   * null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. As in getRepeatMode, the fallbacks to the
   * list, the service or SEQUENTIAL run only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible) as "listIndex", along with
   * the list's player state name and current track, in the activity's private preferences. Runs
   * only after onCreate has made the layout manager.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", index);
          if (playlist != null)
          {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * False when either the service or this screen's list is missing; otherwise true when this
   * screen's list matches the service's list. Most UI updates from the service are gated on this.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean isPlayingThisPlaylist = false;
    if ((audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      isPlayingThisPlaylist = playlist.matches(servicePlaylist);
    }

    return isPlayingThisPlaylist;
  }

  /**
   * Below API 23 there is no runtime check for writing system settings, so the result is true.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= 23)
      canWriteSettings = Settings.System.canWrite(this);

    return canWriteSettings;
  }

  /**
   * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as no phone. A missing
   * TelephonyManager counts as a phone.
   */
  private boolean isCellularPhone()
  {
    boolean isCellularPhone = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
    {
      isCellularPhone = true;
    }

    return isCellularPhone;
  }

  /**
   * With the menu item present, its action view is expanded as a spinner and the flag is cleared.
   * Without it, the flag is set so onCreateOptionsMenu starts the spinner later.
   */
  private void updateRefreshIcon()
  {
    boolean startProgressSpinner = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressSpinner = false;
    }

    progressRunning = startProgressSpinner;
  }

  /**
   * Looks the seek bar up if needed, then sets it to 0 and the time to "0:00".
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Collapses the spinner if the item exists and always clears the flag, so a rebuilt menu does
   * not restart it.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressRunning = false;
  }

  /**
   * Redraws the control bar from the service. The seek bar is looked up fresh on every call,
   * because onStop drops it. While the service plays this list, the bar is enabled and given the
   * duration as max, and the title, times and buttons are filled in. Otherwise everything resets
   * to the idle "no track" state.
   */
  private void updatePlayerState()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingThisPlaylist()))
      {
        seekBar.setEnabled(true);

        if (audioService.isLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text is taken only when no title is shown yet: the view is uncached,
          // nothing was set, or the text is no_track. A title already set from a broadcast is
          // kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          String currentTime = "0:00";
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormatter.format(seekPosition);
          }
          else
          {
            seekBar.setProgress(0);
          }

          setCurrentTimeText(currentTime);
          int total = audioService.getDuration();
          String totalTime = "0:00";
          if (total != -1)
            totalTime = TimeFormatter.format(total);
          setTotalTimeText(totalTime);

          // Starts the once-a-second progress loop only while playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }

        // The listener is set again on every call. User drags always update the time text, but
        // they reach the service only while it still plays this list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Idle state: the bar is disabled at 0, both times read "0:00", the title reads no_track,
        // blinking stops, and the rows are redrawn.
        seekBar.setEnabled(false);

        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The SAVE intent carries only the file name; the list itself is handed over first through
   * setCurrentPlaylist. The result arrives as a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.talmefen.Hi2Music.Audio529540.PlaylistManager.action.SAVE", null, this, Audio529540_PlaylistManager.class);
    intent.putExtra("com.talmefen.Hi2Music.PlaylistManager.extra.FILENAME", "Audio529540_playlist.json");

    Audio529540_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * The first tick comes after blinker.interval. The running flag keeps repeated calls from
   * posting the task twice.
   */
  private void startBlink()
  {
    if (blinker != null)
    {
      if (!blinker.running)
      {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.running = true;
      }
    }
  }

  /**
   * Needs the time view. With it, pending ticks are removed and the time is left visible even if
   * the last tick hid it. Without it, nothing changes, including the running flag.
   */
  private void stopBlink()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.handler.removeCallbacks(blinker.task);
      blinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A row tap plays that track; negative positions are ignored.
   */
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
   * and its item id carries the row position; onContextItemSelected reads both back. The info
   * entry needs an item, and the ringtone entry needs a phone as judged by isCellularPhone.
   */
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled)
        if (isCellularPhone())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio529540_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Same array that getActivityIndex searches.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes back from the WRITE_SETTINGS screen opened by requestSettingsPermission.
   * If settings are now writable and a request and track are pending, the chain continues with the
   * storage permission. If they are not writable, the pending request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1)
        {
          if (pendingPermissionTrack != -1)
            requestWritePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control-bar buttons by view id. A null view is ignored.
   */
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play always hands this screen's list to the service. It sends the list's current index
        // (0 without a list) with PLAYER_TYPE 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        int currentIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        if (playlist != null)
          currentIndex = playlist.getCurrentIndex();
        intent.putExtra("com.talmefen.Hi2Music.extra.TRACK_INDEX", currentIndex);

        intent.putExtra("com.talmefen.Hi2Music.extra.PLAYER_TYPE", 0);

        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // With the service on this list, the previous action goes to the service. Otherwise only
      // this list's position moves and the rows redraw; no playback starts.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        // advance with MANUAL moves only the local position while another list or none is playing.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two modes, based on the mode stored in preferences, and toasts the new
      // state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The item id is the row position set in onCreateContextMenu; -1 means the entry is not one of
   * those, so super handles it. A case that breaks out still returns true at the end.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      case 1:
        if (ringtoneMenuEnabled)
        {
          // Writable system settings lead straight to the storage permission step; otherwise the
          // settings screen is opened first.
          if (canWriteSettings())
            requestWritePermission(1, index);
          else
            requestSettingsPermission(1, index);
          return true;
        }
        break;
      case 2:
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            requestWritePermission(2, index);
          else
            requestSettingsPermission(2, index);
          return true;
        }
        break;
      case 3:
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            requestWritePermission(3, index);
          else
            requestSettingsPermission(3, index);
          return true;
        }
        break;
      case 4:
        if (shareMenuEnabled)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // describeTrack wraps its text in listening_to. The activity name is the fallback
              // for an empty result.
              String text = describeTrack(audioItem);
              if (text.length() == 0)
                text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioItem.source.isLive();
            // Dialog 3 shows a progress spinner, and onPrepareDialog starts the fetch for this
            // item.
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
          {
            // Download, then play. The play intent for the service is wrapped in a PendingIntent
            // that the cache runs when the file is ready. It carries the list id, the manager
            // prefix, the title, and a second PendingIntent that reloads this screen's playlist
            // file. Separate request codes keep the two PendingIntents from matching each other.
            int nextRequestCode = RequestCodes.next();
            Playlist playlist = this.playlist;
            String audioTitle = audioItem.title;
            Intent intent = new Intent("com.talmefen.Hi2Music.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.talmefen.Hi2Music.extra.TRACK_INDEX", index);
            intent.putExtra("com.talmefen.Hi2Music.extra.PLAYER_TYPE", 0);
            if (playlist != null)
            {
              intent.putExtra("com.talmefen.Hi2Music.extra.PLAYLIST_ID", playlist.id);
            }

            intent.putExtra("com.talmefen.Hi2Music.extra.PLAYLIST_MANAGER_PREFIX", Audio529540_PlaylistManager.getActionPrefix());
            if ((audioTitle != null) && (!audioTitle.isEmpty()))
              intent.putExtra("com.talmefen.Hi2Music.extra.TITLE", audioTitle);

            Intent loadIntent = Audio529540_PlaylistManager.createLoadIntent(this, "Audio529540_playlist.json");
            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            intent.putExtra("com.talmefen.Hi2Music.extra.PLAYLIST_LOAD_INTENT", loadPending);

            PendingIntent playPending = PendingIntent.getService(this, nextRequestCode, intent, 0);
            if (playPending != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY set starts it.
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(audioItem.url, false, true, playPending);
              }
              else
              {
                Intent downloadIntent = new Intent("com.example.Hi2Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.example.Hi2Music.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.example.Hi2Music.extra.AUTOPLAY_INTENT", playPending);
                startService(downloadIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
          {
            // Download only: no play intent, and AUTOPLAY false when the service has to be
            // started.
            if (audioCacheService != null)
            {
              audioCacheService.downloadIfAbsent(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.example.Hi2Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.example.Hi2Music.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.example.Hi2Music.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            AudioCacheService cacheService = audioCacheService;
            String url = audioItem.url;
            // Only a queued or downloading item can be cancelled. The request goes to
            // FileDownloader with the url, the current time and the cache file name.
            if ((cacheService.cacheMap != null) && (url != null) && (url.length() > 0))
            {
              CacheItem.Status status = cacheService.cacheMap.getStatus(url);
              if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
              {
                Intent cancelIntent = new Intent("com.example.Hi2Music.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.Hi2Music.extra.FROM_URI", url);
                cancelIntent.putExtra("com.example.Hi2Music.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.Hi2Music.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                cacheService.startService(cancelIntent);
                return true;
              }
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only on the row the service is playing from this list. Other rows
        // fall through and return true.
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
        {
          audioService.startIndex = 0;
          audioService.prepare(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
        {
          audioService.startIndex = 0;
          audioService.prepare(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean reset = false;
          // For the track being played, playback seeks to 0 and its stored progress is zeroed. For
          // any other track only the stored progress is zeroed, which needs the cache service.
          // Rows redraw after either.
          if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index)))
          {
            audioService.startIndex = 0;
            audioService.prepare(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUrl(index), 0);
            reset = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
            reset = true;
          }
          if (reset)
          {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            // A bound cache service deletes directly; otherwise a DELETE intent starts it with the
            // url.
            if (audioCacheService != null)
            {
              audioCacheService.delete(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.example.Hi2Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.example.Hi2Music.extra.FROM_URI", audioItem.url);
            startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Inflates the control bar, wires its buttons and the list, then restores saved state. It then
   * chooses the playlist source: a saved file through the manager, the resource arrays directly,
   * or whatever the manager already holds.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio529540_activity_title);

    ViewStub stubView = findViewById(R.id.music_controls);
    if (stubView != null)
    {
      // The stub is replaced by the music_controls layout. NO_ID keeps the stub's own id on the
      // inflated root, so R.id.music_controls still finds the bar.
      stubView.setLayoutResource(R.layout.music_controls);
      stubView.setInflatedId(View.NO_ID);

      View inflatedView = stubView.inflate();

      if (inflatedView == null)
        stubView.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    playlistView = findViewById(R.id.recycler);

    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);

    playlistView.setLayoutManager(layoutManager);

    if (activityIndex == -1)
      activityIndex = getActivityIndex();

    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null)
    {
      // A restored pending item means a fetch was in progress. It counts as showing track info, so
      // the later load asks for a playlist no older than 0 ms.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        wasShowingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingStartFirst = false;
    // On the first run the manager is not initialized. With a saved file, the manager loads it: at
    // most a day old, or 0 ms when track info was open. Without one, the list is built here from
    // the four resource arrays and shown at once.
    if (!Audio529540_PlaylistManager.isInitialized(this))
    {
      playlistExpandable = Playlist.hasSavedPlaylist(this);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAgeMillis = ONE_DAY;
        if (showingTrackInfo || wasShowingTrackInfo)
          maxAgeMillis = 0;
        refreshPlaylist(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio529540/playlist_970006_821325_529540";
        expander.loadType = Playlist.PlaylistExpander.LoadType.RESOURCE_ARRAYS;
        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Audio529540_track_files);
        String[] titles = res.getStringArray(R.array.Audio529540_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio529540_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio529540_track_types);
        expander.addTracks(files, titles, descriptions, types);
        expander.sourceType = Playlist.SourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        playlist = expander.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already initialized. On a fresh start the flags are recomputed from whether
      // a saved file exists; after recreation the restored values stay. A running expansion gets
      // its spinner back.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.hasSavedPlaylist(this);
        needRefreshAction = playlistExpandable;
      }

      if (Audio529540_PlaylistManager.isExpanding(this))
        updateRefreshIcon();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdController.showContentAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors derive both tints from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Builds the managed dialogs. Dialog 3 is the indeterminate progress shown while info is
   * fetched; cancelling it cancels the task and removes the dialog. Dialog 2 shows the info, and
   * OK or cancel clears showingTrackInfo so it does not return after recreation.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case 3:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackInfoItem = null;
              Audio529540.this.removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      case 2:
        // A fresh view is inflated with each new dialog 2; onPrepareDialog refills it before every
        // showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
        dialog = trackInfoDialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audio529540.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio529540.this.showingTrackInfo = false;
          }
        }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Share and refresh depend on flags. The refresh item is kept only when a saved playlist exists,
   * and a refresh started before the menu existed gets its spinner now.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled)
    {
      MenuItem shareOption = menu.findItem(R.id.share);
      if (shareOption != null)
      {
        shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareOption.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning)
        updateRefreshIcon();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdController.showContentAd(this, adLayout);
  }

  /**
   * cancel(true) may interrupt a running fetch. The service reference is dropped so nothing calls
   * it after destruction.
   */
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Shuffle items set the mode but report unhandled, so super also sees them. Repeat items need a
   * list. Refresh saves the scroll position before expanding.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean wasHandled = true;

    switch (id)
    {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        wasHandled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        wasHandled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          wasHandled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          wasHandled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          wasHandled = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();

        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      case R.id.share:
        String shareText = "";
        // Prefers the service's now-playing text when a track is loaded. The no_track text counts
        // as none, and the url is added when the item hasDetails. Without a loaded track, the
        // current item of this list is described. The activity name is the last fallback.
        if ((audioService != null) && (audioService.isLoaded()))
        {
          String nowPlayingText = audioService.getNowPlayingText();
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
            shareText = getString(R.string.listening_to, nowPlayingText);

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.hasDetails()))
          {
            if (shareText.length() > 0)
              shareText = shareText + " ";
            shareText = shareText + audioItem.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(shareIntent);
        break;
      default:
        wasHandled = false;
    }

    if (!wasHandled)
      wasHandled = super.onOptionsItemSelected(item);

    return wasHandled;
  }

  protected void onPause()
  {
    super.onPause();
    // Saving on pause keeps the scroll position and current track even if the process dies.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the track-info fields, or starts the fetch behind dialog 3.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section's heading, rule and text are shown together when its field is non-empty and
      // hidden together otherwise. An empty title shows track_has_no_title.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          String trackInfoTitle = "";
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            trackInfoTitle = this.trackInfoTitle;
          else
            trackInfoTitle = getString(R.string.track_has_no_title);
          titleView.setText(trackInfoTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout; an immediate scrollTo could be clamped
            // to the unmeasured height.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null)
      {
        // A live stream is fetched as a playlist only when its url differs from lastFailedUrl.
        // Otherwise the dialog shows at once with no stream info.
        if (audioItem.source.isLive())
        {
          if (isUrlChanged(audioItem.url))
          {
            pendingTrackInfoItem = audioItem;
            AudioActivityPlaylistListener listener = new AudioActivityPlaylistListener(this, audioItem);
            PlaylistLoadTask playlistTask = new PlaylistLoadTask(listener);

            pendingTask = playlistTask;
            playlistTask.execute(audioItem.url);
          }
          else
          {
            postTrackInfo(audioItem, LoadResult.none());
          }

        }
        else
        {
          pendingTrackInfoItem = audioItem;
          AudioActivityTrackInfoListener trackInfoListener = new AudioActivityTrackInfoListener(this, audioItem);

          // Assets are opened by a path relative to the playlist folder: folder "music" and url
          // "a.mp3" give "music/a.mp3". openFd throws for assets stored compressed, and that case
          // goes to the fallback below. A dialog restored by a recreation may come before a saved
          // playlist is loaded again; the url is then taken as it is.
          if (audioItem.isAsset())
          {
            AssetTrackInfoTask loadTask = new AssetTrackInfoTask(trackInfoListener);
            pendingTask = loadTask;
            try
            {
              String trackInfoFilename = audioItem.url;
              if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder)))
                trackInfoFilename = playlist.folder + "/" + trackInfoFilename;

              loadTask.execute(getAssets().openFd(trackInfoFilename));
            }
            catch (IOException e)
            {
              e.printStackTrace();
              pendingTask = null;
              pendingTrackInfoItem = null;

              if (handler != null)
                handler.post(new AudioActivityFallbackTask(this, audioItem));
            }

          }
          else
          {
            // Items that are not assets are fetched by url.
            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(trackInfoListener);
            pendingTask = remoteInfoTask;
            remoteInfoTask.execute(audioItem.url);

          }

        }

      }
      else if (handler != null)
      {
        // With no pending item, an error task is posted instead of fetching.
        handler.post(new AudioActivityErrorTask(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the modes stored in preferences; any repeat value other
   * than ONE_TRACK or ALL_TRACKS checks "off".
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleModeId;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          shuffleModeId = R.id.shuffle_mode_off;
        }
        else
        {
          shuffleModeId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeId);
        if (shuffleModeItem != null)
        {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenus = repeatItem.getSubMenu();
      if (repeatMenus != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatModeItem = repeatMenus.findItem(repeatModeId);
        if (repeatModeItem != null)
          repeatModeItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from requestWritePermission. Only the first result is read, since one
   * permission was asked for. The pending fields are cleared for every code, including denials.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
  {
    switch (requestCode)
    {
      case 1:
        if (results.length > 0)
        {
          int result = results[0];
          if (result == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
          }
        }

        break;
      case 2:
        if (results.length > 0)
        {
          int result = results[0];
          if (result == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
          }
        }

        break;
      case 3:
        if (results.length > 0)
        {
          int result = results[0];
          if (result == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
          }
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  protected void onRestart()
  {
    super.onRestart();
    // Only a screen backed by a saved file refreshes on return. An expanded list is expanded
    // again; a saved one is reloaded if older than a day.
    if (playlistExpandable)
    {
      AdController.reset();
      PlaylistStatus playlistStatus = Audio529540_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        refreshPlaylist(ONE_DAY);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Records that the activity is being kept for a configuration change; onPause clears it.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the fetch item, the track-info fields and the menu flags for recreation. The scroll
   * offset is read from the live dialog only while it shows; otherwise no offset is written and
   * onCreate restores 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    AudioItem gettingTrackInfo = pendingTrackInfoItem;
    if (gettingTrackInfo != null)
    {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with the START action and PLAYER_TYPE 0, binds the cache, and registers three
   * local receivers. Each is guarded so repeated starts do not bind or register twice, and onStop
   * clears them. updatePlayerState runs before any connection arrives; with no service yet it
   * shows the idle state until onServiceConnected redraws.
   */
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      Intent intent = new Intent("com.talmefen.Hi2Music.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.talmefen.Hi2Music.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

    }
    if (!cacheServiceBound)
      bindService(new Intent("com.example.Hi2Music.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
      IntentFilter audioServiceFilter = new IntentFilter("com.talmefen.Hi2Music.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.talmefen.Hi2Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.talmefen.Hi2Music.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.talmefen.Hi2Music.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.talmefen.Hi2Music.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);

    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ringToneFilter = new IntentFilter("com.talmefen.Hi2Music.SetRingtoneService.RINGTONE_SET");
      ringToneFilter.addAction("com.talmefen.Hi2Music.SetRingtoneService.ERROR");
      ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringToneFilter);

    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);

    }

    updatePlayerState();
  }

  protected void onStop()
  {
    super.onStop();
    // An expandable list that the manager has not saved is saved before the screen goes away.
    if ((playlistExpandable) && (!Audio529540_PlaylistManager.isSaved(this)))
      savePlaylist();

    // The sync is cancelled and cleared so the next start runs a new one.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding leaves the started service playing. A binding still waiting for its connection is
    // dropped too, so the next start binds again.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // These views are dropped so the next use looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A swatch of -1 leaves the bar background unchanged, but the text tints are still applied.
   */
  protected void onToolbarSwatchReady(int swatchColor, int toolbarBodyTextColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(toolbarBodyTextColor);
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles the cache service's records for this screen's items with the files on disk and with
   * what the player is doing. It runs on a background thread and reads the activity's fields from
   * there. It returns true when any record changed, so that onPostExecute redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio529540 activity;

    protected final void onCancelled()
    {
    }

    protected final Boolean doInBackground(Void... params)
    {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        // Read-only external storage still counts, since the task only checks that files exist.
        boolean storageReadable = false;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
          storageReadable = true;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
          storageReadable = true;

        boolean isConnected = ConnectivityCheck.isConnected();

        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

          AudioItem serviceItem;
          // When the service plays another list, an empty item is compared instead, so no row
          // counts as the service's item.
          if (playingThisPlaylist)
            serviceItem = activity.audioService.getCurrentItem();
          else
            serviceItem = AudioItem.emptyItem();

          int count = activity.playlist.size();
          for (int i = 0; i < count; i++)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean isServiceItem = false;
              if ((serviceItem != null) && (item.url != null) && (serviceItem.url != null))
              {
                // Both urls are normalized and compared case-insensitively before they count as
                // the same track.
                String currentUrl = AudioItem.normalizeUrl(item.url);
                String serviceUrl = AudioItem.normalizeUrl(serviceItem.url);
                isServiceItem = currentUrl.equalsIgnoreCase(serviceUrl);
              }
              if (activity.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A kept file that is gone is unmarked. A DOWNLOADED record that is not kept
                // becomes kept if its file exists, or goes back to NONE if not. For example, a
                // DOWNLOADED record whose file was removed turns NONE and sets changed.
                if (cacheItem.kept)
                {
                  boolean exists = storageReadable && activity.isCached(url);
                  if (!exists)
                  {
                    activity.audioCacheService.setItemKept(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  boolean exists = storageReadable && activity.isCached(url);
                  if (exists)
                  {
                    activity.audioCacheService.setItemKept(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }

                  changed = true;
                }

                CacheItem.Status status = cacheItem.status;

                // A queued item is asked for again only when online, downloadable and not live.
                if ((isConnected) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.source.isLive()))
                  {
                    activity.audioCacheService.downloadIfAbsent(item.url);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                {
                  // A PLAYING or STREAMING mark on a track the service is not on is changed to
                  // STOPPED.
                  if ((!playingThisPlaylist) || (!isServiceItem))
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }

              // Only the service's current track in this list gets a live status: STREAMING or
              // PLAYING while playing, PAUSED while paused.
              if ((!playingThisPlaylist) || (!isServiceItem))
                continue;
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  changed = true;
                }
                else
                {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  changed = true;
                }
              }
              else if (activity.audioService.isPaused())
              {
                activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player, only the file checks run; play marks are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (activity.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.kept)
                {
                  boolean exists = storageReadable && activity.isCached(url);
                  if (!exists)
                  {
                    activity.audioCacheService.setItemKept(url, false);
                    changed = true;
                  }

                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  boolean exists = storageReadable && activity.isCached(url);
                  if (exists)
                  {
                    activity.audioCacheService.setItemKept(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {

      }

      return changed;
    }

    protected final void onPostExecute(Boolean changed)
    {
      // Redraws only when the task was not cancelled and something changed.
      if ((!isCancelled()) && (changed) && (activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();
      if (!"com.talmefen.Hi2Music.SetRingtoneService.RINGTONE_SET".equals(intentAction) && !"com.talmefen.Hi2Music.SetRingtoneService.ERROR".equals(intentAction));
    }
  }

  /**
   * Reacts to the manager's broadcasts. LOADED and EXPANDED adopt the manager's current list.
   * NOT_LOADED falls back to expanding from resources. An ERROR while expanding stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();

      boolean startIfEmpty = false;
      // startIfEmpty is decided against the old list, before it is replaced: true when the service
      // has no list or is on this one.
      if ("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
      {
        startIfEmpty = false;
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
          {
            startIfEmpty = true;
          }
        }

        // The stored modes are read before the switch and written onto the new list, so the loaded
        // file cannot override the user's choice.
        Playlist.RepeatMode existingRepeatMode = getRepeatMode();
        Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio529540_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = existingRepeatMode;
          playlist.shuffleMode = existingShuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved again, and the player state is redrawn so a paused track from
          // this list blinks.
          savePlaylist();
          if (startIfEmpty)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerState();

          if ((audioService != null) && (isPlayingThisPlaylist()))
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              startBlink();
            }
          }
        }
      }
      else
      {
        String status;
        if ("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
        {
          // No usable saved file: the list is rebuilt from the resource arrays.
          expandPlaylist();
        }
        else if ("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
        {
          startIfEmpty = false;
          if (audioService != null)
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
            {
              startIfEmpty = true;
            }
          }

          Playlist.RepeatMode existingRepeatMode = getRepeatMode();
          Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

          Playlist managerPlaylist = Audio529540_PlaylistManager.getCurrentPlaylist();
          if (managerPlaylist != null)
          {
            playlist = managerPlaylist;
            playlist.repeatMode = existingRepeatMode;
            playlist.shuffleMode = existingShuffleMode;

            syncServicePlaylist(playlist);

            refreshPlaylistView();

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Unlike LOADED, an expansion neither saves nor redraws the player state here; the
            // PlaylistManager intent from expandPlaylist asked for the save.
            if (startIfEmpty)
            {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          stopRefreshSpinner();
        }
        else if ("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
        {
        }
        else if ("com.talmefen.Hi2Music.Audio529540.PlaylistManager.broadcast.ERROR".equals(intentAction))
        {
          // The status string is parsed with valueOf, which throws on a name not in
          // PlaylistStatus.
          status = intent.getStringExtra("com.talmefen.Hi2Music.PlaylistManager.extra.STATUS");
          if (status != null)
            switch (PlaylistStatus.valueOf(status))
            {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                stopRefreshSpinner();
                break;
              default:
                break;
            }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies the player's broadcasts to the control bar. Every broadcast is ignored while the
   * service plays a list other than this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;

      if ("com.talmefen.Hi2Music.broadcast.STATE_CHANGED".equals(action))
      {
        String serviceState = intent.getStringExtra("com.talmefen.Hi2Music.extra.STATE");
        intent.getIntExtra("com.talmefen.Hi2Music.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(serviceState);

        switch (newState)
        {
          // Preparing already shows the pause button and zeroes the progress, before the track has
          // loaded.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            // Stopped clears the title unless it already reads no_track.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          case Playing:
            updatePlayerState();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.talmefen.Hi2Music.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.talmefen.Hi2Music.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.talmefen.Hi2Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.talmefen.Hi2Music.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // A stopped service with a real title on screen gets a blank title; empty or missing
          // text becomes no_track.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
      }
      else if (!"com.talmefen.Hi2Music.broadcast.TRACK_CHANGED".equals(action) && "com.talmefen.Hi2Music.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.talmefen.Hi2Music.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }
}
