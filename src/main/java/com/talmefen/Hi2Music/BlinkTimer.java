/*
 * Repeats an action every 500 ms on the looper of the thread that creates the timer, by having the
 * task post itself again after each run.
 */
package com.talmefen.Hi2Music;

import android.os.Handler;

/**
 * Runs a Runnable every interval while running. The activity starts it by posting task and stops
 * it by removing task; task posts itself again after each run while running is set.
 */
final class BlinkTimer
{
  final Handler handler = new Handler();
  final long interval = 500L;
  boolean running;
  final Runnable task;

  BlinkTimer(final Runnable action)
  {
    task = new Runnable()
    {
      public final void run()
      {
        action.run();
        // Checked after the action, so clearing running lets the current run finish but posts no
        // further one.
        if (running)
          handler.postDelayed(this, interval);
      }
    };
  }
}
