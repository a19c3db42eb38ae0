/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 100 by 50 bitmap for
 * given fitToAspect values. Each test measures a fresh view with an exact width of 300 and expects
 * the height to follow the drawable's 2:1 aspect.
 */
package com.talmefen.Hi2Music;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private static AspectRatioImageView view(String fitToAspect)
  {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet().addAttribute(R.attr.fitToAspect, fitToAspect).build());
    BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
    // Matching the target density to the bitmap's keeps the drawable from being scaled. Its
    // intrinsic size stays 100 by 50, which the expected heights depend on.
    drawable.setTargetDensity(drawable.getBitmap().getDensity());
    view.setImageDrawable(drawable);
    return view;
  }

  @Test
  public void fitWidthGivesTheHeightOfTheDrawablesAspect()
  {
    AspectRatioImageView view = view("fitWidth");

    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

    assertEquals(300, view.getMeasuredWidth());
    // A width of 300 at 2:1 gives 300 / 2 = 150, within the at-most limit of 1000.
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void anUnspecifiedHeightAsInAScrollingListSetsNoLimit()
  {
    AspectRatioImageView view = view("fitWidth|fitHeight");

    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    assertEquals(300, view.getMeasuredWidth());
    // The unspecified spec gives no height to fit, so the height again follows the width: 300 / 2
    // = 150.
    assertEquals(150, view.getMeasuredHeight());
  }
}
