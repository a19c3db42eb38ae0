/*
 * Offers a static equality test that treats two nulls as equal, used to compare playlist ids.
 */
package com.talmefen.Hi2Music;

/**
 * Null-safe comparisons.
 */
final class ObjectUtils
{
  private ObjectUtils()
  {
  }

  /**
   * True when both are null or a.equals(b).
   */
  static boolean equal(Object a, Object b)
  {
    return (a == b) || ((a != null) && a.equals(b));
  }
}
