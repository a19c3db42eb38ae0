/*
 * Plays music as a service, with one MediaPlayer per track and a state machine of Stopped,
 * Preparing, Playing and Paused in which every change goes through setState. Commands arrive as
 * startService intents that onStartCommand routes to play, pause, stop and skip. Bound clients
 * read the state through ServiceBinder and may replace the Playlist. A PLAY request for a playlist
 * the service does not hold fires that playlist's loader and waits. onPlaylistLoaded posts the
 * result to the main thread, where takeLoadedPlaylist resumes the request. The player's listeners
 * start playback when prepared, advance on completion and stop on error.
 */
package com.talmefen.Hi2Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given, with a new MediaPlayer for each track: an asset from the app's
 * assets, any other item streamed from its URL. Clients bind it to read its state and send it the
 * actions below with startService, so it keeps playing after they unbind. It tells every state
 * change, now-playing text change, seek, track change and error through local broadcasts.
 */
public class AudioService extends Service
{
  /**
   * Only Playing and Paused mean that player is prepared, and isLoaded relies on that.
   */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  /**
   * Clients get these through the get...Action methods, not the private constants.
   */
  private static final String ACTION_PLAY = "com.talmefen.Hi2Music.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.talmefen.Hi2Music.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.talmefen.Hi2Music.audio.action.STOP";
  private static final String ACTION_PREVIOUS = "com.talmefen.Hi2Music.audio.action.PREVIOUS";
  private static final String ACTION_NEXT = "com.talmefen.Hi2Music.audio.action.NEXT";

  /**
   * A PLAY request's extras: the index in the playlist, the id of the playlist that index belongs
   * to, and a PendingIntent that loads that playlist.
   */
  private static final String EXTRA_TRACK_INDEX = "com.talmefen.Hi2Music.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYLIST_ID = "com.talmefen.Hi2Music.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talmefen.Hi2Music.extra.PLAYLIST_LOAD_INTENT";
  /**
   * STATE carries PlaybackState.name(), for example "Playing", so receivers can parse it with
   * valueOf.
   */
  private static final String EXTRA_STATE = "com.talmefen.Hi2Music.extra.STATE";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.talmefen.Hi2Music.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_SEEK_POSITION = "com.talmefen.Hi2Music.extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE = "com.talmefen.Hi2Music.extra.ERROR_MESSAGE";

  private static final String BROADCAST_STATE_CHANGED = "com.talmefen.Hi2Music.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.talmefen.Hi2Music.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.talmefen.Hi2Music.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.talmefen.Hi2Music.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.talmefen.Hi2Music.broadcast.ERROR";

  /**
   * CHANNEL_ID is used both to create the channel and to build the notification, so the two always
   * agree.
   */
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The running service, for the static hooks. Read and written on the main thread only.
   */
  private static AudioService instance;

  /**
   * The index that prepare() positions a stopped service on.
   */
  public int startIndex;

  /**
   * Set in onCreate. Every broadcast goes through it, so nothing can be sent before onCreate.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Null while stopped; a new one is made for each track.
   */
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  /**
   * The item the service is on: the one loaded, or the one a stopped service was positioned on.
   * It is kept apart from the playlist's position, which clients move in a shared instance.
   */
  private AudioItem currentItem;
  private String nowPlayingText = "";
  /**
   * A PLAY request waiting for its playlist to be loaded: the playlist's id (null when none waits)
   * and the track to play.
   */
  private String pendingPlaylistId;
  /**
   * Meaningful only while pendingPlaylistId is not null.
   */
  private int pendingTrackIndex;

  private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
  {
    public void onPrepared(MediaPlayer mediaPlayer)
    {
      // startCurrentTrack is the only caller of prepareAsync, and it is reached only to play, so
      // preparation always ends in playback.
      mediaPlayer.start();
      setState(PlaybackState.Playing);
    }
  };

  private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
  {
    public void onCompletion(MediaPlayer mediaPlayer)
    {
      // advance() applies the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps, and OFF
      // has no next track after the last. The playlist is null when a client cleared it meanwhile.
      if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.COMPLETED)))
        startCurrentTrack();
      else
        stopPlayback();
    }
  };

  private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
  {
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
      // failPlayback releases this player, so it is not touched again after onError returns.
      failPlayback();
      // Handled here, so the player does not report a completion as well.
      return true;
    }
  };

  /**
   * Called by the playlist manager on its worker thread after it loaded a list. A PLAY request
   * waiting for a list with this id takes it and plays its track.
   */
  static void onPlaylistLoaded(final Playlist playlist)
  {
    // The service is touched on the main thread only, so the hand-over is posted there.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      // instance is null when the service was destroyed before the post ran, and the loaded list
      // is then dropped.
      public void run()
      {
        if (instance != null)
          instance.takeLoadedPlaylist(playlist);
      }
    });
  }

  /**
   * Called by the playlist manager on its worker thread with the list it has just expanded, before
   * it announces the expanded one. It does nothing: clients hand the expanded list over with
   * setPlaylist when they hear PLAYLIST_EXPANDED, and a waiting PLAY request waits for a loaded
   * list, not for an expanded one.
   */
  static void onPlaylistExpanded(Playlist playlist)
  {
  }

  public PlaybackState getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /**
   * True when a track is prepared, so its position and duration can be read.
   */
  public boolean isLoaded()
  {
    return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
  }

  /**
   * True while the loaded item is not an asset.
   */
  public boolean isStreaming()
  {
    // Tests player rather than state, so it is also true while Preparing.
    return (player != null) && (currentItem != null) && (!currentItem.isAsset());
  }

  /**
   * The position in the loaded track in milliseconds, or -1 when none is loaded.
   */
  public int getPosition()
  {
    // In Preparing the player exists but is not yet prepared, so isLoaded guards the call.
    return isLoaded() ? player.getCurrentPosition() : -1;
  }

  /**
   * The length of the loaded track in milliseconds, or -1 when none is loaded.
   */
  public int getDuration()
  {
    return isLoaded() ? player.getDuration() : -1;
  }

  /**
   * Seeks the loaded track; a player that is not prepared can't seek, so nothing happens then.
   */
  public void seekTo(int position)
  {
    if (!isLoaded())
      return;
    // The position is in milliseconds and passed on unchecked. The broadcast reports the requested
    // position, not where the player lands.
    player.seekTo(position);
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, position);
    sendLocalBroadcast(intent);
  }

  /**
   * The title of the last track started, or its url when it has no title; "" before any.
   */
  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Only replaces the list: a loaded track keeps playing until the next action.
   */
  public void setPlaylist(Playlist playlist)
  {
    // Null is accepted; play, prepare and the completion listener then do nothing or stop.
    this.playlist = playlist;
  }

  /**
   * Positions a stopped service on startIndex, and plays that track when play is true. A track
   * that is preparing or loaded is left alone.
   */
  public void prepare(boolean play)
  {
    // For example, with startIndex 2 and a stopped service, the list moves to 2 and TRACK_CHANGED
    // is sent if that item differs from currentItem. With play false, nowPlayingText keeps its old
    // value.
    if ((playlist == null) || (state != PlaybackState.Stopped))
      return;
    playlist.setCurrentIndex(startIndex);
    setCurrentItem(playlist.getCurrentItem());
    if (play)
      startCurrentTrack();
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  /**
   * The mode is the playlist's; OFF without one.
   */
  public Playlist.RepeatMode getRepeatMode()
  {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Ignored without a playlist. A later setPlaylist brings that list's own mode.
   */
  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null)
      playlist.repeatMode = repeatMode;
  }

  /**
   * The mode is the playlist's; SEQUENTIAL without one.
   */
  public Playlist.ShuffleMode getShuffleMode()
  {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Published here so onPlaylistLoaded can find the service; onDestroy clears it.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Channels exist from Android O on. Low importance keeps the now-playing notification silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy()
  {
    // Releases the player without going through setState, so destroying the service sends no
    // STATE_CHANGED.
    releasePlayer();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Clients that bind again get onRebind.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // Any other action is ignored.
    if (ACTION_PLAY.equals(action))
      handlePlay(intent);
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action))
      stopPlayback();
    else if (ACTION_PREVIOUS.equals(action))
      skip(false);
    else if (ACTION_NEXT.equals(action))
      skip(true);
    // Not restarted after the system kills it, so the intent is never null here.
    return START_NOT_STICKY;
  }

  private void handlePlay(Intent intent)
  {
    // Defaults to the first track when the extra is absent.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
    // A newer request replaces one still waiting for its playlist.
    pendingPlaylistId = null;
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // For example, with the service holding list "a", a request naming "b" waits for "b", while a
    // request naming "a" or no id plays at once in the current list.
    if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
    {
      // The request names a list this service does not hold (the download menu's case): the list is
      // loaded first, and onPlaylistLoaded plays the track when it arrives.
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      // A request that names a playlist other than the one held must carry this PendingIntent.
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      try
      {
        loadIntent.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        pendingPlaylistId = null;
        broadcastError(getString(R.string.audio_player_unable_to_load_playlist));
      }
      return;
    }
    play(index);
  }

  private void takeLoadedPlaylist(Playlist loaded)
  {
    // A loaded list with another id is ignored, as is one arriving after a newer PLAY cleared the
    // wait.
    if ((pendingPlaylistId != null) && (pendingPlaylistId.equals(loaded.id)))
    {
      pendingPlaylistId = null;
      setPlaylist(loaded);
      play(pendingTrackIndex);
    }
  }

  /**
   * Plays the track at index, or resumes it when it is the paused track.
   */
  private void play(int index)
  {
    // A client may hand over no list, or ask for a row past its end.
    if ((playlist == null) || (!playlist.isValidIndex(index)))
      return;
    // The shared playlist's position moves first, so startCurrentTrack picks up this index.
    playlist.setCurrentIndex(index);
    // For example, a service paused on track 3 and asked for track 3 again resumes from the paused
    // position; asked for track 4, it loads track 4 from the start.
    if ((state == PlaybackState.Paused) && (AudioItem.isSameTrack(playlist.getItem(index), currentItem)))
    {
      player.start();
      setState(PlaybackState.Playing);
    }
    else
    {
      startCurrentTrack();
    }
  }

  private void pause()
  {
    // A player that is still preparing can't pause.
    if (state != PlaybackState.Playing)
      return;
    player.pause();
    setState(PlaybackState.Paused);
  }

  /**
   * Moves to the next or previous track and plays it; when the list does not move, a playing
   * track starts again.
   */
  private void skip(boolean forward)
  {
    // Captured before the move. A paused service that does move loads the new track and plays it
    // rather than staying paused.
    boolean wasPlaying = isPlaying();
    // Requires a playlist, so NEXT and PREVIOUS must be sent only after one is set.
    boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();
    if (moved || wasPlaying)
      startCurrentTrack();
  }

  /**
   * Loads the playlist's current item into a new player and prepares it; the prepared listener
   * starts it.
   */
  private void startCurrentTrack()
  {
    // May be null for an empty list or a position past its end; that case is handled below.
    AudioItem item = playlist.getCurrentItem();
    // The old player is released before the new one is made, so only one player holds audio at a
    // time.
    releasePlayer();
    setCurrentItem(item);
    // The text names the track being played, not one that a stopped service is only positioned on.
    String text = "";
    if (item != null)
      text = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
    setNowPlayingText(text);
    // An empty list, or a position past its end, has nothing to play.
    if (item == null)
    {
      setState(PlaybackState.Stopped);
      return;
    }

    player = new MediaPlayer();
    player.setOnPreparedListener(preparedListener);
    player.setOnCompletionListener(completionListener);
    player.setOnErrorListener(errorListener);
    try
    {
      if (item.isAsset())
      {
        // For example, folder "music" and url "a.mp3" open the asset music/a.mp3, and an empty
        // folder opens a.mp3.
        String path = (playlist.folder.length() > 0) ? (playlist.folder + "/" + item.url) : item.url;
        AssetFileDescriptor fd = getAssets().openFd(path);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The player keeps its own copy of the descriptor.
        fd.close();
      }
      else
      {
        player.setDataSource(item.url);
      }
    }
    catch (IOException e)
    {
      // A missing asset or a bad url ends here. The message names the track through the
      // nowPlayingText just set.
      failPlayback();
      return;
    }
    // The listeners are called later on this thread's looper, so the state is always Preparing
    // before they change it.
    setState(PlaybackState.Preparing);
    player.prepareAsync();
  }

  private void stopPlayback()
  {
    // Also reached from the completion listener when the list has no next track.
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  /**
   * Stops first and then reports, because clients blank the title on Stopped and show the error
   * message in it.
   */
  private void failPlayback()
  {
    stopPlayback();
    broadcastError(getString(R.string.audio_player_unable_to_play, nowPlayingText));
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      // Nulled so that isStreaming and a later release see no player.
      player = null;
    }
  }

  /**
   * The one place where the state changes. The notification keeps the service in the foreground
   * while it plays; Preparing keeps what the last track left, so a change of track does not drop it.
   */
  private void setState(PlaybackState newState)
  {
    // A repeated state sends nothing; for example, an empty list that is already Stopped gives no
    // broadcast.
    if (newState == state)
      return;
    state = newState;
    // For example, Playing to Preparing for the next track keeps the notification, Preparing to
    // Playing posts it again with the new title, and Playing to Paused or Stopped removes it.
    if (newState == PlaybackState.Playing)
      startForeground(NOTIFICATION_ID, buildNotification());
    else if (newState != PlaybackState.Preparing)
      stopForeground(true);

    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    sendLocalBroadcast(intent);
  }

  /**
   * The one place where the current item changes; the same item (as when ONE_TRACK repeats it) is
   * no change of track.
   */
  private void setCurrentItem(AudioItem item)
  {
    // Compared by reference, so an equal but distinct item still counts as a change.
    if (item == currentItem)
      return;
    currentItem = item;
    sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
  }

  private void setNowPlayingText(String text)
  {
    // Unchanged text, as when a repeated track starts again, sends nothing.
    if (text.equals(nowPlayingText))
      return;
    nowPlayingText = text;
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    sendLocalBroadcast(intent);
  }

  private void broadcastError(String message)
  {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    sendLocalBroadcast(intent);
  }

  private void sendLocalBroadcast(Intent intent)
  {
    // Clients' filters name the DEFAULT category.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  private Notification buildNotification()
  {
    // Flags 0 is allowed for the app's targetSdk of 28.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Audio529540.class), 0);
    // The title is read only when this is built, and this is called only on a change to Playing. A
    // shown notification therefore keeps its title until the next change to Playing.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(contentIntent)
            .build();
  }
}
