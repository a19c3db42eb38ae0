/*
 * Gives out increasing integer request codes from one shared counter. The counter is atomic, so
 * concurrent callers get distinct codes.
 */
package com.talmefen.Hi2Music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, since extras do not tell PendingIntents
 * apart.
 */
final class RequestCodes
{
  /**
   * The first code handed out is 1001.
   */
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes()
  {
  }

  static int next()
  {
    return lastCode.incrementAndGet();
  }
}
