/*
 * Reads the chosen player type from the app's private shared preferences, where it is kept as the
 * enum constant's name.
 */
package com.talmefen.Hi2Music;

import android.content.Context;

/**
 * The user's player settings.
 */
final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /**
   * The stored player type, STREAM when none is stored.
   */
  static PlayerType getPlayerType(Context context)
  {
    String name = context.getSharedPreferences("com.talmefen.Hi2Music.PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name());
    // valueOf throws IllegalArgumentException when the stored name matches no PlayerType constant.
    return PlayerType.valueOf(name);
  }
}
