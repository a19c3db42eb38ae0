/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its playlist folder and the RingtoneManager type, maps the type to a public folder with
 * getDirectoryType, copies the bytes there with copyTrack and registers the copy with
 * addToMediaStore. Only then does it set the copy as the system default. Each handled outcome ends
 * in one broadcast. A failed copy reports unable-to-copy; an invalid type, a refused store row or
 * a SecurityException reports unable-to-set.
 */
package com.talmefen.Hi2Music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The track is
 * copied into the shared folder for that type, added to the media store, and set as the default.
 * The outcome goes back to the activity as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * The extra keys are shared with the broadcasts: EXTRA_RINGTONE_TYPE and EXTRA_TITLE travel back
   * with RINGTONE_SET.
   */
  public static final String EXTRA_AUDIO_ITEM = "com.talmefen.Hi2Music.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.talmefen.Hi2Music.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.talmefen.Hi2Music.SetRingtoneService.RINGTONE_TYPE";
  public static final String EXTRA_TITLE = "com.talmefen.Hi2Music.SetRingtoneService.TITLE";
  public static final String EXTRA_ERROR_MESSAGE = "com.talmefen.Hi2Music.SetRingtoneService.ERROR_MESSAGE";

  public static final String ACTION_RINGTONE_SET = "com.talmefen.Hi2Music.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.talmefen.Hi2Music.SetRingtoneService.ERROR";

  private static final int BUFFER_SIZE = 8192;

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The item's title names the track in every message sent below, including the error for an
    // invalid type.
    AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // -1 matches no type, so a missing extra ends as an invalid type below.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

    String directoryType = getDirectoryType(type);
    if (directoryType == null)
    {
      broadcastError(getString(R.string.set_ringtone_unable_to_set, audioItem.title));
      return;
    }

    try
    {
      // An IOException from copyTrack lands in the copy-failure branch below. That covers a url
      // with no file name, a source that cannot be read and an output that cannot be written.
      File file = copyTrack(audioItem, folder, directoryType);
      Uri uri = addToMediaStore(file, audioItem.title, type);
      // Without a media store row there is no uri the system could play.
      if (uri == null)
      {
        broadcastError(getString(R.string.set_ringtone_unable_to_set, audioItem.title));
        return;
      }
      // This is reached only after both the file and its store row exist, so the default is never
      // pointed at a track that was not copied.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      // The type and title go back so the receiver can tell which sound was set and to what.
      broadcastRingtoneSet(type, audioItem.title);
    }
    catch (IOException e)
    {
      broadcastError(getString(R.string.set_ringtone_unable_to_copy, audioItem.title));
    }
    catch (SecurityException e)
    {
      // Thrown when the write-settings or storage grant is missing or was withdrawn.
      broadcastError(getString(R.string.set_ringtone_unable_to_set, audioItem.title));
    }
  }

  /**
   * Returns the shared folder of a RingtoneManager type, or null for any other value.
   */
  private static String getDirectoryType(int type)
  {
    // An if chain rather than a switch: some compile-time android jars do not keep these as
    // constants, and case labels need constants.
    if (type == RingtoneManager.TYPE_RINGTONE)
      return Environment.DIRECTORY_RINGTONES;
    if (type == RingtoneManager.TYPE_NOTIFICATION)
      return Environment.DIRECTORY_NOTIFICATIONS;
    if (type == RingtoneManager.TYPE_ALARM)
      return Environment.DIRECTORY_ALARMS;
    // The -1 from a missing extra ends here, as does any value other than the three types.
    return null;
  }

  /**
   * Copies the track into the shared folder, named after the last path segment of its url. An
   * existing file of that name is overwritten.
   */
  private File copyTrack(AudioItem audioItem, String folder, String directoryType) throws IOException
  {
    String fileName = Uri.parse(audioItem.url).getLastPathSegment();
    if ((fileName == null) || (fileName.length() == 0))
      throw new IOException("No file name in " + audioItem.url);

    File directory = Environment.getExternalStoragePublicDirectory(directoryType);
    // The result is not checked: a folder that could not be made fails when the file is opened.
    directory.mkdirs();
    File file = new File(directory, fileName);

    InputStream in = null;
    URLConnection connection = null;
    OutputStream out = null;
    try
    {
      // Assets are read from the app's own package; any other url is opened as a network or file
      // URL.
      if (audioItem.isAsset())
      {
        // Asset urls are relative to the playlist's folder, when it has one.
        String path = ((folder == null) || (folder.length() == 0)) ? audioItem.url : folder + "/" + audioItem.url;
        in = getAssets().open(path);
      }
      else
      {
        connection = new URL(audioItem.url).openConnection();
        in = connection.getInputStream();
      }
      // The output is opened only after the source, so an existing file of the same name stays
      // intact when the source cannot be opened.
      out = new FileOutputStream(file);
      byte[] buffer = new byte[BUFFER_SIZE];
      int count;
      while ((count = in.read(buffer)) != -1)
        out.write(buffer, 0, count);
    }
    finally
    {
      // The output is closed first so a failing close is still reported as a failed copy.
      if (out != null)
        out.close();
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          // The bytes are already written, so a failed close of the source changes nothing.
        }
      }
      // Only an HTTP source has a connection to disconnect. Assets leave connection null and skip
      // this.
      if (connection instanceof HttpURLConnection)
        ((HttpURLConnection)connection).disconnect();
    }
    return file;
  }

  /**
   * Adds the copied file to the media store, flagged only for the chosen type so it does not show
   * up as music. Returns the new row's uri, or null when the store refused it.
   */
  private Uri addToMediaStore(File file, String title, int type)
  {
    String path = file.getAbsolutePath();
    // Only the extension decides the type: "tone.WAV" is audio/x-wav, and every other name is
    // audio/mpeg whatever its real format.
    String mimeType = path.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg";

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    // getDirectoryType has already rejected other values, so exactly one of these three flags is
    // true.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    // getContentUriForPath picks the internal or external audio table from where the path lies.
    return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
  }

  /**
   * The DEFAULT category matches the filter the activity registers.
   */
  private void broadcastRingtoneSet(int type, String title)
  {
    Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
    broadcastIntent.putExtra(EXTRA_TITLE, title);
    // A local broadcast is delivered only within this app's process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String message)
  {
    Intent broadcastIntent = new Intent(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    // This carries only the message, with the same DEFAULT category as the success broadcast.
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
