/*
 * Runs as a plain Java program: main runs the single JUnit test under Robolectric, prints each
 * failure's trace and exits with 0 or 1. The test launches the main activity through Host and lets
 * it run. It then prints the title, the drawer titles and the visible text of the main container.
 */
package com.DalvoVan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.DalvoVan.Controls.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the README says, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnitCore starts, so the Robolectric runner sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit code 0 means every test passed; 1 means at least one failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.run(60000);

        System.out.println("Title: " + activity.getTitle());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Titles are joined with " | " and nothing goes before the first one, giving "A | B |
            // C".
            titles.append(i == 0 ? "" : " | ").append(((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        System.out.println("Drawer: " + titles);
        System.out.println("Screen:");
        print(activity.findViewById(R.id.main_container));
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews print nothing, and each printed text is indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first, children in layout order, with no extra indentation for depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
