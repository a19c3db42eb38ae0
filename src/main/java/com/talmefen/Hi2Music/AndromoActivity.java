/*
 * The base for the app's screens, with a fixed setup order. onCreate calls the subclass's
 * setContentView hook, then finds R.id.toolbar and, when it exists and isToolbarEnabled allows it,
 * makes it the support action bar. The up arrow follows isParentReachable. onPostCreate later
 * passes colorPrimary, or -1 without a toolbar, to onToolbarSwatchReady. ParentChecker answers
 * from the manifest's parent declaration alone.
 */
package com.talmefen.Hi2Music;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook,
 * installs the layout's toolbar as the action bar, and hands the toolbar's colour to
 * onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Tells whether an activity has a parent screen to go up to.
   */
  public static class ParentChecker
  {
    /**
     * True when the manifest names a parent activity for this one. The theme family name does not
     * change where the parent is.
     */
    public boolean isReachable(Activity activity, String themeFamily)
    {
      return NavUtils.getParentActivityName(activity) != null;
    }
  }

  /**
   * Set from the layout even when isToolbarEnabled is false, so onPostCreate still reports a
   * colour for a toolbar that was not installed.
   */
  private Toolbar toolbar;

  /**
   * Sets this screen's layout with one of the setContentView overloads.
   */
  protected abstract void setContentView();

  /**
   * Called once the toolbar is set up and the subclass's onCreate has run, with the toolbar's
   * colour (-1 for none) and its text colour (-1 to take it from the toolbar theme).
   */
  protected void onToolbarSwatchReady(int swatchColor, int toolbarBodyTextColor)
  {
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * False by default, so no up arrow is shown unless a subclass overrides this.
   */
  protected boolean isParentReachable()
  {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();

    toolbar = (Toolbar)findViewById(R.id.toolbar);
    // A layout without R.id.toolbar keeps whatever action bar the theme gives. setToolbarTitle
    // then uses that bar if there is one, or else setTitle.
    if ((toolbar != null) && isToolbarEnabled())
    {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The subclass looks its views up after super.onCreate, so the colour comes only now.
    int swatchColor = (toolbar != null) ? ThemeUtils.getAttributeColor(this, R.attr.colorPrimary) : -1;
    // The text colour passed is always -1 from here, so overriders take it from the toolbar theme.
    onToolbarSwatchReady(swatchColor, -1);
  }

  protected void setToolbarTitle(int titleId)
  {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(titleId);
    else
      setTitle(titleId);
  }

  /**
   * The end of a subclass's onCreateOptionsMenu, once it has inflated its items with inflater.
   * withSearch adds nothing on this screen.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withSearch)
  {
    // Ends with the platform's default handling of menu; its result decides whether the menu is
    // shown.
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Called when ads may load after the screen is shown; the ad stand-in shows none.
   */
  public void onDelayedAdLoad()
  {
  }
}
