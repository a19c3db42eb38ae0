package com.talmefen.Hi2Music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here. It shows no ad: the screen's ad layout
 * stays empty.
 */
final class AdController
{
  private AdController()
  {
  }

  static void showContentAd(Activity activity, LinearLayout adLayout)
  {
  }

  static void reset()
  {
  }
}
