/*
 * Gives every screen the same setup and navigation. onCreate asks the subclass for its layout
 * first, then installs the toolbar from R.id.toolbar when enabled and shows the up arrow only on
 * detail screens. It finally calls onToolbarSwatchReady with -1 colours, so a screen keeps its
 * own. The options menu lists the classes of getParentClassNamesArray that the manifest declares,
 * and the up button finishes a detail screen.
 */
package com.mivorio.dev459376.app973202;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and toolbar, and offers the navigation. A top-level
 * screen lists the app's top-level screens (getParentClassNamesArray, class names within the app's
 * package) in its options menu, each by its activity title; a detail screen goes up and back to
 * the screen that opened it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar is set up with its colours; -1 means none, so the screen keeps its own.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called by the ad service when a delayed ad may load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The up arrow shows only on detail screens, matching the home handling in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity());
        }
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Puts the title on the toolbar when one is installed, and on the window title otherwise.
     */
    protected void setToolbarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the navigation to the other top-level screens when asked and this screen is one of them.
     * Each item carries the Intent that opens its screen, which runs when the screen does not handle
     * the item itself.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showNavigation) {
        // Only top-level screens that can reach the navigation list the others. Detail screens get
        // no such items, yet true is still returned, so the menu is shown.
        if (showNavigation && !isDetailActivity() && isParentReachable()) {
            PackageManager packageManager = getPackageManager();
            for (String className : getParentClassNamesArray()) {
                ComponentName component = new ComponentName(this, getPackageName() + "." + className);
                // The current screen is skipped, so it never links to itself.
                if (component.getClassName().equals(getClass().getName())) continue;
                try {
                    // The label comes from the activity's manifest entry; an undeclared class
                    // throws NameNotFoundException.
                    CharSequence title = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
                    // With id NONE the item matches no handler by id, so selecting it falls
                    // through to the default handling, which starts the attached Intent.
                    // CATEGORY_SECONDARY orders these items after primary ones.
                    menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, title).setIntent(new Intent().setComponent(component));
                } catch (PackageManager.NameNotFoundException e) {
                    // A class the manifest does not declare is not offered.
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes a detail screen and returns to whichever screen opened it; on other screens
        // the event goes to the framework.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can reach the app's navigation: true when it is one of the top-level
     * screens that getParentClassNamesArray names.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // Reachable when ActivityCodeProvider gives a code other than -1; navigationStyle is
            // not used.
            return ActivityCodeProvider.getActivityCode(activity) != -1;
        }
    }
}
