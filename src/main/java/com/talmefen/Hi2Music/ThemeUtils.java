/*
 * Wraps theme attribute lookups. It resolves an attribute to a resource id or a colour value, and
 * reads a theme's primary and secondary text colours into a two-element array that the last two
 * methods read back.
 */
package com.talmefen.Hi2Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the activity's theme.
 */
final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /**
   * The resource id an attribute of the theme points at, 0 when it is not set.
   */
  static int getAttributeResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // Passing true follows references, so an attribute that points at another resource yields the
    // final resource id.
    if (context.getTheme().resolveAttribute(attr, value, true))
      return value.resourceId;
    return 0;
  }

  /**
   * The colour of an attribute of the theme, 0 when it is not set.
   */
  static int getAttributeColor(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true))
      return value.data;
    return 0;
  }

  /**
   * The primary and secondary text colours of a theme such as the toolbar's, -1 each where the
   * theme gives none.
   */
  static int[] getThemeColors(Context context, int themeResId)
  {
    TypedArray array = context.obtainStyledAttributes(themeResId,
            new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
    // Indices 0 and 1 follow the order of the attribute array above, which getPrimaryTextColor and
    // getSecondaryTextColor rely on.
    int[] colors = new int[] { array.getColor(0, -1), array.getColor(1, -1) };
    // The colours are already copied into plain ints, so the TypedArray can be returned to the
    // pool before the method returns.
    array.recycle();
    return colors;
  }

  static int getPrimaryTextColor(int[] themeColors)
  {
    // Unlike the secondary colour, no fallback is applied; -1 comes back as is when the theme
    // gives none.
    return themeColors[0];
  }

  /**
   * The secondary text colour, or defaultColor when the theme gives none.
   */
  static int getSecondaryTextColor(int[] themeColors, int defaultColor)
  {
    return (themeColors[1] != -1) ? themeColors[1] : defaultColor;
  }
}
