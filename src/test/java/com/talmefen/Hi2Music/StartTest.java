/*
 * Checks the launcher screen right after start-up: the toolbar title, the track rows against the
 * shipped title array in order, and the no-track placeholder in the title view.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  /**
   * Only rows laid out as children are read, in screen order. The launch check therefore relies on
   * every shipped title fitting on screen.
   */
  static List<String> rowTitles(Audio529540 activity)
  {
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++)
      titles.add(((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
    return titles;
  }

  @Test
  public void launcherShowsTheShippedTracksWithNoTrackSelected()
  {
    Audio529540 activity = new ServiceHost().launch().get();

    assertEquals("Hi2Music", activity.getSupportActionBar().getTitle().toString());
    assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio529540_track_titles)), rowTitles(activity));
    assertEquals(activity.getString(R.string.no_track), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
  }
}
