/*
 * Turns a millisecond duration into a clock-style string, with US formatting so the digits do not
 * vary by locale.
 */
package com.talmefen.Hi2Music;

/**
 * Formats a time in milliseconds for the player's time texts.
 */
final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  /**
   * m:ss below an hour, h:mm:ss from an hour on. For example, 61000 gives "1:01" and 3723000 gives
   * "1:02:03". A negative time reads as 0:00.
   */
  static String format(long millis)
  {
    // Integer division drops the milliseconds, so 59999 shows as 0:59. A time above -1000 divides
    // to 0, and a lower one is raised to 0 by max.
    long seconds = Math.max(0, millis / 1000);
    long hours = seconds / 3600;
    long minutes = (seconds / 60) % 60;
    if (hours > 0)
      return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
  }
}
