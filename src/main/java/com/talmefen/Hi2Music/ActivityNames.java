/*
 * Turns an activity index into a display label: it looks the index up in the activity_000_classes
 * string array, builds a component in this package from that entry, and asks the package manager
 * for the manifest label. It falls back to the application's label for a negative or too-large
 * index and for a class the manifest does not declare.
 */
package com.talmefen.Hi2Music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The display names of the app's activities, by their index in activity_000_classes.
 */
final class ActivityNames
{
  private ActivityNames()
  {
  }

  /**
   * The manifest label of the activity at activityIndex, or the app's label when the index names
   * no activity of this package.
   */
  static String getName(Context context, int activityIndex)
  {
    PackageManager packageManager = context.getPackageManager();
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if ((activityIndex >= 0) && (activityIndex < classes.length))
    {
      try
      {
        // The package name is prefixed with a dot, so each array entry must be a class name
        // relative to the package; for example, entry "Main" becomes the package name followed by
        // ".Main".
        ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[activityIndex]);
        return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // Falls through to the app's label.
      }
    }
    return context.getApplicationInfo().loadLabel(packageManager).toString();
  }
}
