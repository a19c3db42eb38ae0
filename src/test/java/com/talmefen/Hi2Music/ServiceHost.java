/*
 * Each test builds one ServiceHost before anything launches. The constructor clears static state
 * left by earlier tests and creates the bindable services up front, so the activity's bindService
 * calls connect to real binders. Services live in the running map, keyed by class name. Each is
 * created on its first bind or start and then reused, so a later start reaches the same instance
 * that was bound. launch and choose end by draining the main looper and the started-service queue,
 * while openContextMenu and tap leave queued work waiting for the test.
 */
package com.talmefen.Hi2Music;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app's services in tests. Robolectric only records startService
 * and bindService; this creates each named service, hands its binder to the activity's bind
 * intents, delivers its start intents in order, waits for an IntentService's worker and destroys a
 * service that stopped itself. AsyncTasks run at once on the calling thread.
 */
final class ServiceHost
{
  /**
   * How long every track plays under ShadowMediaPlayer, which decodes nothing.
   */
  static final int TRACK_MILLIS = 61000;

  /**
   * Tests also use this to write the app's files before launch.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds one controller per service class name. An entry lasts from creation until an
   * IntentService stops itself, so get returns null after that.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * This is incremented before each startCommand, so start ids run 1, 2, 3 across all services of
   * this host.
   */
  private int startId;

  ServiceHost()
  {
    // A new process: the statics of earlier tests' screens and services are gone, so their
    // receivers don't hear this test's broadcasts.
    try
    {
      // With the singleton nulled, the next getInstance call builds a fresh manager that has no
      // receivers registered.
      Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
      // The service keeps these maps in a static field, so they are reset to null here just like
      // the broadcast manager's singleton.
      Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
      cacheMaps.setAccessible(true);
      cacheMaps.set(null, null);
    }
    catch (ReflectiveOperationException e)
    {
      // A missing field fails the test at once rather than letting stale state leak into it.
      throw new AssertionError(e);
    }
    Audio529540_PlaylistManager.setCurrentPlaylist(null);
    // An AsyncTask's background part now runs inline on the thread that calls execute. Its result
    // is still posted to the main looper, which run() idles.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Every data source reports a duration of TRACK_MILLIS and a preparation delay of zero.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    // Both AudioService actions reach one instance: service() creates it for the first action and
    // reuses it for the second.
    bindable(AudioService.class, "com.talmefen.Hi2Music.audio.action.START");
    bindable(AudioService.class, "com.talmefen.Hi2Music.audio.action.PLAY");
    bindable(AudioCacheService.class, "com.example.Hi2Music.AudioCache.action.START");
  }

  /**
   * Starts the activity that the manifest names for the launcher, as a device's home screen does,
   * and runs the services it starts.
   */
  ActivityController<Audio529540> launch()
  {
    // Resolving through the package manager checks the manifest's launcher entry, not just a class
    // the test names.
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    ActivityController<Audio529540> controller = Robolectric.buildActivity(Audio529540.class, intent);
    // buildActivity would start Audio529540 whatever the manifest says, so a different launcher
    // activity fails here.
    if (!info.activityInfo.name.equals(controller.get().getClass().getName()))
      throw new AssertionError("the launcher opens " + info.activityInfo.name);
    // setup runs create, start, postCreate, resume and visible. run() then delivers the service
    // starts queued during them.
    controller.setup();
    run();
    return controller;
  }

  /**
   * Long-presses a row of the track list; the context menu shows as a dialog.
   */
  static AlertDialog openContextMenu(Audio529540 activity, int row)
  {
    ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    // Idling lets the long click's posted work show the dialog before it is read; null comes back
    // if no dialog was shown.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog)ShadowDialog.getLatestDialog();
  }

  /**
   * Titles are read from the adapter rather than from the row views, so items that are not laid
   * out are listed too.
   */
  static List<String> menuTitles(AlertDialog menu)
  {
    List<String> titles = new ArrayList<>();
    ListView list = menu.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      titles.add(list.getAdapter().getItem(i).toString());
    return titles;
  }

  /**
   * Taps the item of an open context menu that has this title, then runs the services.
   */
  void choose(AlertDialog menu, String title)
  {
    tap(menu, title);
    run();
  }

  /**
   * Taps the item and runs nothing after it, so posted work (e.g. an AsyncTask's result) waits.
   */
  static void tap(AlertDialog menu, String title)
  {
    // indexOf takes the first item with this title. A missing title fails with the full list in
    // the message.
    int position = menuTitles(menu).indexOf(title);
    if (position < 0)
      throw new AssertionError(title + " is not in " + menuTitles(menu));
    ListView list = menu.getListView();
    // getChildAt(position) equals the adapter position only while the first item is laid out as
    // child 0.
    list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
  }

  /**
   * Registers the service's onBind binder for this intent, so the app's bindService with a
   * matching intent connects to this same instance.
   */
  private void bindable(Class<? extends Service> serviceClass, String action)
  {
    Intent intent = new Intent(action, null, app, serviceClass);
    Service service = service(serviceClass.getName(), intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, serviceClass), service.onBind(intent));
  }

  /**
   * Returns null for a class that was never created, or that was destroyed after stopping itself.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T get(Class<T> serviceClass)
  {
    ServiceController<? extends Service> controller = running.get(serviceClass.getName());
    return (controller != null) ? (T)controller.get() : null;
  }

  /**
   * Only create() runs here, never onStartCommand, which is left to start(). The intent matters
   * only on the first call, when the controller is built.
   */
  private Service service(String className, Intent intent)
  {
    ServiceController<? extends Service> controller = running.get(className);
    if (controller == null)
    {
      try
      {
        controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
      }
      catch (ClassNotFoundException e)
      {
        throw new AssertionError(e);
      }
      running.put(className, controller);
    }
    return controller.get();
  }

  /**
   * Delivers every start intent sent so far, and those they send in turn, running the main looper
   * between them.
   */
  void run()
  {
    // Each round idles the main looper first, so starts posted by handlers are queued before the
    // next one is read. The 200 rounds cap chains of services starting each other.
    for (int i = 0; i < 200; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      // The intent is taken off the queue, so each start is delivered once, in the order it was
      // sent.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null)
        return;
      start(intent);
    }
    throw new AssertionError("services keep starting each other");
  }

  private void start(Intent intent)
  {
    String className = intent.getComponent().getClassName();
    Service service = service(className, intent);
    // Delivers the intent with flags 0 and the next start id.
    running.get(className).withIntent(intent).startCommand(0, ++startId);
    if (service instanceof IntentService)
    {
      // onStartCommand only hands the intent to the worker looper; idling that looper runs
      // onHandleIntent.
      shadowOf(workerLooper((IntentService)service)).idle();
      // A service that called stopSelf is destroyed and dropped, so its next start creates a fresh
      // instance.
      if (shadowOf(service).isStoppedBySelf())
        running.remove(className).destroy();
    }
  }

  static Looper workerLooper(IntentService service)
  {
    try
    {
      // IntentService keeps its worker looper in this private field, which is set in onCreate.
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper)field.get(service);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * With @Config(shadows = ServiceHost.ManagedDialogs.class), showDialog, dismissDialog and
   * removeDialog run as on a device: onPrepareDialog on every show, removeDialog dismisses, and the
   * managed dialogs are saved and restored with the activity's state. A test class that uses it
   * also names an instrumentedPackages entry of its own, so it runs in a sandbox of its own: in a
   * sandbox where activities already got the default shadow, the calls fail with a
   * ClassCastException.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity
  {
    /**
     * The activity this shadow is attached to.
     */
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
      return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id)
    {
      reflector(Platform.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id)
    {
      reflector(Platform.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Platform
    {
      @Direct boolean showDialog(int id, Bundle args);
      @Direct void dismissDialog(int id);
      @Direct void removeDialog(int id);
    }
  }
}
