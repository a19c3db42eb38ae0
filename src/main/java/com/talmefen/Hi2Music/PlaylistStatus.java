/*
 * Lists the states a playlist passes through while loading, expanding and saving, with UNKNOWN
 * when none applies.
 */
package com.talmefen.Hi2Music;

/**
 * What the playlist manager is doing or last did, as stored in its preferences.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
