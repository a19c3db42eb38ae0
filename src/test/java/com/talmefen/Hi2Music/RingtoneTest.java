/*
 * Sets tracks as the ringtone, notification or alarm sound from the screen's context menu and
 * checks the copied files, the media store rows and the defaults that RingtoneManager returns. The
 * Media provider, registered under the media authority, records every insert, so a test can read
 * the values the app wrote and the uris it got back. setUp grants storage and mounts external
 * storage; the permission test then takes grants away to walk each path, where the settings
 * request uses code 50 and the storage request uses code 3. Remote rows are fetched from a
 * LocalHttpServer.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talmefen.Hi2Music.stubs.LocalHttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  /** The media store: keeps the rows added, and calls every row audio. */
  public static class Media extends ContentProvider
  {
    /**
     * The i-th insert gets the given uri with id i + 1, so uris.get(i) always pairs with
     * rows.get(i).
     */
    final List<ContentValues> rows = new ArrayList<>();
    final List<Uri> uris = new ArrayList<>();

    public boolean onCreate() { return true; }
    public Uri insert(Uri uri, ContentValues values)
    {
      rows.add(values);
      uris.add(ContentUris.withAppendedId(uri, rows.size()));
      return uris.get(rows.size() - 1);
    }
    public String getType(Uri uri) { return "audio/x-wav"; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    public int delete(Uri u, String s, String[] a) { return 0; }
  }

  static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  final ServiceHost host = new ServiceHost();
  Media media;
  Audio529540 activity;

  @Before
  public void setUp()
  {
    // create("media") registers this provider under the media authority, so the app's MediaStore
    // inserts reach this instance.
    media = Robolectric.buildContentProvider(Media.class).create("media").get();
    shadowOf(host.app).grantPermissions(STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Whether the user has let the app change system settings. */
  private void settings(boolean allowed)
  {
    // allowed maps to MODE_ALLOWED and refused to MODE_ERRORED, for this app's uid and package
    // only.
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void choose(int row, int item)
  {
    // Opens the row's context menu and picks the entry whose title is the string resource item.
    host.choose(ServiceHost.openContextMenu(activity, row), activity.getString(item));
  }

  private Uri defaultOf(int type)
  {
    return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
  }

  /** Starts the screen on a saved playlist of these items. */
  private void launchWith(AudioItem... items) throws Exception
  {
    Playlist saved = new Playlist();
    for (AudioItem item : items)
      saved.items.add(item);
    // Written before launch so the screen starts on these items instead of its shipped list.
    try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio529540_playlist.json", 0)))
    {
      new Playlist.PlaylistFile(saved).write(out);
    }
    activity = host.launch().get();
  }

  @Test
  public void eachMenuItemMakesTheCopiedTrackTheDefaultOfItsType() throws Exception
  {
    activity = host.launch().get();
    // Parallel arrays: index i pairs a menu entry with its RingtoneManager type, its public folder
    // and the one MediaStore flag that must be true.
    int[] items = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
    String[] titles = activity.getResources().getStringArray(R.array.Audio529540_track_titles);
    for (int i = 0; i < 3; i++)
    {
      choose(i, items[i]);
      // Each choice makes exactly one insert, so the i-th choice's default is the i-th uri.
      assertEquals(media.uris.get(i), defaultOf(types[i]));
      ContentValues row = media.rows.get(i);
      assertEquals(titles[i], row.getAsString(MediaStore.MediaColumns.TITLE));
      for (int j = 0; j < 3; j++)
        assertEquals(i == j, row.getAsBoolean(flags[j]));
      File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
      // Rows 0 to 2 are the assets track1.wav to track3.wav, each copied under its type's public
      // folder with the asset's own name.
      assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track" + (i + 1) + ".wav"), file);
      try (InputStream in = activity.getAssets().open(file.getName()))
      {
        // A byte-for-byte comparison with the asset shows the whole file was copied.
        assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
      }
    }
  }

  /** Checks the open dialog's message, then taps one of its buttons. */
  private void press(int message, int button)
  {
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    // The message is checked first, so a wrong dialog fails before any button is pressed.
    assertEquals(activity.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** With both grants, a return from the settings screen resumes a pending request: none may be left. */
  private void assertNothingPending()
  {
    // Granting both and returning from settings with code 50 would restart any waiting request. An
    // unchanged row count shows that none was waiting.
    int rows = media.rows.size();
    shadowOf(host.app).grantPermissions(STORAGE);
    settings(true);
    activity.onActivityResult(50, Activity.RESULT_OK, null);
    host.run();
    assertEquals(rows, media.rows.size());
  }

  @Test
  public void permissionAnswersResumeOrDropThePendingRequest() throws Exception
  {
    activity = host.launch().get();
    int alarm = R.string.audio_context_menu_alarm_sound, settingsRequest = R.string.write_settings_permission_request;
    // Settings grant, then storage grant, then the alarm is set.
    settings(false);
    shadowOf(host.app).denyPermissions(STORAGE);
    choose(2, alarm);
    // The positive button starts MANAGE_WRITE_SETTINGS for this package with request code 50.
    press(settingsRequest, AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS " + Uri.parse("package:com.talmefen.Hi2Music") + " 50",
            settings.intent.getAction() + " " + settings.intent.getData() + " " + settings.requestCode);
    settings(true);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // Coming back with the settings grant moves on to asking for storage with request code 3; once
    // storage is granted the alarm is set.
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(host.app).grantPermissions(STORAGE);
    activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
    host.run();
    // This is the first insert of the test, now the alarm default.
    assertEquals(media.uris.get(0), defaultOf(RingtoneManager.TYPE_ALARM));

    // The settings dialog cancelled, or left without the grant.
    settings(false);
    choose(0, alarm);
    press(settingsRequest, AlertDialog.BUTTON_NEGATIVE);
    assertNothingPending();
    settings(false);
    choose(0, alarm);
    press(settingsRequest, AlertDialog.BUTTON_POSITIVE);
    // RESULT_CANCELED while settings are still refused drops the request.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertNothingPending();
    // Storage denied by the system dialog, or refused at the rationale.
    shadowOf(host.app).denyPermissions(STORAGE);
    choose(0, alarm);
    activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
    assertNothingPending();
    shadowOf(host.app).denyPermissions(STORAGE);
    // With a rationale due, the screen first shows file_save_permission_request, and its negative
    // button drops the request.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    choose(0, alarm);
    press(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);
    assertNothingPending();
  }

  @Test
  public void refusedRowsToastWhy() throws Exception
  {
    // A LIVE row is refused by its type with a toast; neither it nor the later refusals write a
    // media row, as the last assert shows.
    launchWith(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.Source.LIVE),
            new AudioItem("track1.wav", "Morning Tone", "", AudioItem.Source.ASSET));
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    // Unmounted storage refuses even an asset row.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    choose(1, R.string.audio_context_menu_notification_sound);
    assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The phone type is set to none after the menu is open and before the entry is chosen; the
    // refusal is decided at the choice.
    var menu = ServiceHost.openContextMenu(activity, 1);
    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    host.choose(menu, activity.getString(R.string.audio_context_menu_ringtone));
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertEquals(0, media.rows.size());
  }

  @Test
  public void remoteRowsAreDownloadedOrReportedAsErrors() throws Exception
  {
    // gone.wav is never created in the served folder, so its download fails.
    File folder = Files.createTempDirectory("tones").toFile();
    byte[] bytes = "RIFF tone".getBytes("US-ASCII");
    Files.write(new File(folder, "tone.wav").toPath(), bytes);
    LocalHttpServer server = new LocalHttpServer(folder);
    server.start();
    try
    {
      launchWith(new AudioItem(server.baseUrl() + "/tone.wav", "Tone", "", AudioItem.Source.REMOTE),
              new AudioItem(server.baseUrl() + "/gone.wav", "Gone", "", AudioItem.Source.REMOTE));
      List<String> errors = new ArrayList<>();
      // Errors arrive as ACTION_ERROR broadcasts with the text in EXTRA_ERROR_MESSAGE, collected
      // in order.
      IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
      {
        public void onReceive(Context context, Intent intent)
        {
          errors.add(intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        }
      }, filter);
      choose(0, R.string.audio_context_menu_notification_sound);
      assertEquals(media.uris.get(0), defaultOf(RingtoneManager.TYPE_NOTIFICATION));
      // The remote file is fetched and its bytes are copied unchanged to the path stored in the
      // media row.
      assertArrayEquals(bytes, Files.readAllBytes(new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
      choose(1, R.string.audio_context_menu_alarm_sound);
      // Exactly one error, naming the row's title, and the alarm default stays unset.
      assertEquals(List.of("Unable to copy Gone"), errors);
      assertNull(defaultOf(RingtoneManager.TYPE_ALARM));
    }
    finally
    {
      // Stopped in finally so that a failed assertion still shuts the server down.
      server.stop();
    }
  }
}
