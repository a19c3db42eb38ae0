/*
 * Uses the same ServiceHost as the tests, so the services started at launch have run before the
 * screen is read. It prints the toolbar title, each laid-out row through StartTest.rowTitles, the
 * track title and both times. Last come the content descriptions of the transport buttons in a
 * fixed left-to-right order, skipping any that are GONE or INVISIBLE.
 */
package com.talmefen.Hi2Music;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher's screen and prints what it shows. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen
{
  /**
   * The cast is unchecked, so the id must name a TextView in the activity's layout.
   */
  private static String text(Audio529540 activity, int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  @Test
  public void show()
  {
    Audio529540 activity = new ServiceHost().launch().get();
    StringBuilder screen = new StringBuilder();
    screen.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
    for (String title : StartTest.rowTitles(activity))
      screen.append("  Row: ").append(title).append('\n');
    screen.append("Title: ").append(text(activity, R.id.track_title)).append('\n');
    screen.append("Time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
    screen.append("Buttons:");
    int[] buttons = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
    for (int id : buttons)
      if (activity.findViewById(id).getVisibility() == View.VISIBLE)
        screen.append(' ').append(activity.findViewById(id).getContentDescription());
    System.out.println(screen);
  }
}
