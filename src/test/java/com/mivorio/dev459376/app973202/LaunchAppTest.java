/*
 * Resolves the app's single launcher activity, starts it and clicks every toolbar menu item that
 * carries an Intent. It then checks that the activities started, in menu order, match the string
 * array of screen classes after the launcher's own entry.
 */
package com.mivorio.dev459376.app973202;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does, and prints the first screen's title and the screens its
 * navigation offers. README: mvn -B -q test -Dtest=LaunchAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherReachesEveryTopLevelScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        // More than one launcher activity, or none, fails the test.
        assertEquals(1, launchers.size());
        String launcherName = launchers.get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcherName), launch).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launcherName + ": " + toolbar.getTitle());

        List<String> reached = new ArrayList<>();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Menu items without an Intent do not navigate and are skipped.
            if (item.getIntent() == null) continue;
            ((MenuBuilder) menu).performItemAction(item, 0);
            String screen = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
            System.out.println("  navigation: " + item.getTitle() + " -> " + screen);
            reached.add(screen);
        }
        List<String> expected = new ArrayList<>();
        // Array entries are names relative to the package, so the package name is prefixed to
        // compare them with component class names.
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            expected.add(context.getPackageName() + "." + name);
        }
        // The array's first entry must be the launcher itself; it is removed so the remaining
        // entries must equal the reached screens in the same order.
        assertEquals(launcherName, expected.remove(0));
        assertEquals(expected, reached);
    }
}
