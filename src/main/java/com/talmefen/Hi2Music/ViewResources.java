package com.talmefen.Hi2Music;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class ViewResources
{
  private ViewResources()
  {
  }

  static final class StyleableAttributes
  {
    /**
     * Indices: 0 fitToAspect, 1 heightRatio, 2 ratioParent, 3 widthRatio.
     */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private StyleableAttributes()
    {
    }
  }
}
